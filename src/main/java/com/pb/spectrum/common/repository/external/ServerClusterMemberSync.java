/*
 * Cluster startup coordination: whether this server may start, waiting on other members, and this
 * server's own host.
 */
package com.pb.spectrum.common.repository.external;

import java.util.concurrent.TimeUnit;

public interface ServerClusterMemberSync
{
   String getHost();

   boolean canStart();

   boolean waitForMember(String host, int timeOut);

   boolean waitStartCompleted(int timeOut, TimeUnit units);

   boolean waitCompleted(int timeOut, TimeUnit units);
}
