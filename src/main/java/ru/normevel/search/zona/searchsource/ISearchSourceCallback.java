package ru.normevel.search.zona.searchsource;

public interface ISearchSourceCallback {
	/** The remote index cannot be reached: offer to load the local search database. */
	void showConfirmRecoveryDialog();

	void onLocalSourceRegistered();
}
