package ru.quasatec.player.swt;

import org.eclipse.swt.widgets.Composite;

import ru.quasatec.player.PlayerOptions;

/** Made by the player plug-in and registered with ZonaBrowser.registerPlayerCreator. */
public interface IPlayerCreator {
	IPlayer createPlayer(Composite parent, PlayerOptions options);
}
