package ru.quasatec.advert;

/** Asks the ad service for a pre-roll advert; the service is not rebuilt, so there is never one. */
public class AdmultiProvider {
	public IAdvert getAdvert() {
		return null;
	}
}
