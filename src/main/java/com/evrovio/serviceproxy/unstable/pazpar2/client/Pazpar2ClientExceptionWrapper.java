/*
 * Wraps a pazpar2 client error as a service exception, handing its message and cause to the
 * superclass.
 */
package com.evrovio.serviceproxy.unstable.pazpar2.client;

import com.evrovio.masterkey.pazpar2.client.exceptions.Pazpar2ErrorException;
import com.evrovio.serviceproxy.exception.ServiceException;

public class Pazpar2ClientExceptionWrapper extends ServiceException {
	Pazpar2ErrorException e;

	/**
	 * ex must be non-null, since its message is read here.
	 */
	public Pazpar2ClientExceptionWrapper (Pazpar2ErrorException ex) {
		super(ex.getMessage(), ex);
		e=ex;
	}

	/**
	 * These accessors delegate to the wrapped error, so callers see its code, message and extra
	 * info unchanged.
	 */
	@Override
	public int getErrorCode() {
		return e.getErrorCode();
	}

	@Override
	public String getErrorMsg() {
		return e.getErrorMsg();
	}

	@Override
	public String getAddInfo() {
		return e.getAddInfo();
	}

}
