/* Stand-in for the outside utility library com.evrovio.utils: opens the persistence unit "serviceproxy" (META-INF/persistence.xml). */
package com.evrovio.utils.persistence;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class EntityUtil {
  private static EntityManagerFactory factory;

  public static synchronized EntityManager getManager() {
    if (factory == null)
      factory = Persistence.createEntityManagerFactory("serviceproxy");
    return factory.createEntityManager();
  }
}
