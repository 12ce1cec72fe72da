package com.selvevel.fieldmove.clino;

/**
 * Implemented by the activity that owns the drawers. The auxiliary drawer is the right-hand one
 * that holds the stereonet's data selection.
 */
public interface DrawerManager
{
	public interface AuxiliaryDrawerListener
	{
		void onAuxiliaryDrawerOpened();
		void onAuxiliaryDrawerClosed();
	}

	void registerAuxiliaryDrawerListener(AuxiliaryDrawerListener listener);
	void unregisterAuxiliaryDrawerListener(AuxiliaryDrawerListener listener);
	void openAuxiliaryDrawer();
	void closeAuxiliaryDrawer();
	boolean isAuxiliaryDrawerOpen();
}
