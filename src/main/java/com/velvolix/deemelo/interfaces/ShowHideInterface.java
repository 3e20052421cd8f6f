/*
 * Declares one no-argument method, actualiza, whose behavior each implementer defines.
 */
package com.velvolix.deemelo.interfaces;

public interface ShowHideInterface {
	public void actualiza();
}
