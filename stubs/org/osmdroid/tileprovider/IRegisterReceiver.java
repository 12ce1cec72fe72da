// Stand-in for osmdroid's IRegisterReceiver: what tile providers register broadcast receivers with.
package org.osmdroid.tileprovider;

public interface IRegisterReceiver {
}
