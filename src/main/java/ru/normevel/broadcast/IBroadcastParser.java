package ru.normevel.broadcast;

import java.io.IOException;
import java.net.Proxy;
import java.util.List;

import ru.normevel.broadcast.base.BroadcastLink;

/** Reads the links of a broadcast from where it was found. */
public interface IBroadcastParser {
	List<BroadcastLink> parseBroadcastLinks(BroadcastInfo info, Proxy proxy) throws IOException;
}
