package ru.quasatec.advert;

/** A video advert played before the film (the ad service has none). */
public interface IAdvert {
}
