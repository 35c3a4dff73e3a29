/*
 * Declares the single logout entry point that secure activities expose.
 */
package com.bi.totalaccess.homevisit.ui;

public interface SecureActivityInterface {
	void tryLogout();
}
