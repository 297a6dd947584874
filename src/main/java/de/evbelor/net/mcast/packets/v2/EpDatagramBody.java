/*
 * Contract for datagram bodies: serialised bytes, a readable description, and a total datagram
 * length, where 0 means exact fit.
 */
package de.evbelor.net.mcast.packets.v2;

import de.evbelor.net.mcast.utils.DataContainer;

/**
 * The Class EpDatagramBody.
 * 
 * 
 */
public abstract class EpDatagramBody extends DataContainer {
    
    public abstract byte[] getBytes(); 
    public abstract String getDescription();
    public abstract int getLength();
}
