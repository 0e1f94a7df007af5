/*
 * Loads one stored record by id in a short-lived entity manager, returning null when no row
 * matches.
 */
package com.evrovio.masterkey.store;

import com.evrovio.utils.persistence.EntityUtil;

import javax.persistence.EntityManager;

public class RecordStoreDAO {
	
	public ClusterRecord read(long id) {
		EntityManager em = EntityUtil.getManager();
		ClusterRecord cr = em.find(ClusterRecord.class, new Long(id));
		em.close();
		return cr;	
	}

}
