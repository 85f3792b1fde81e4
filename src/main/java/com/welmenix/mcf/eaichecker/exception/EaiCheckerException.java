/*
 * Checked exception carrying an optional message and cause; callers must catch or declare it.
 */
package com.welmenix.mcf.eaichecker.exception;

public class EaiCheckerException extends Exception {
		public EaiCheckerException() {
			super();
		}

		public EaiCheckerException(String message) {
			super(message);
		}

		public EaiCheckerException(String message, Throwable e) {
			super(message, e);
		}
}
