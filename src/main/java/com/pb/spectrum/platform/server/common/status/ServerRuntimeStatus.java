/*
 * Forwards each status passed to setStatus to every registered listener without storing it, so
 * only listeners present at the call see it. A listener added twice is notified twice.
 */
package com.pb.spectrum.platform.server.common.status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerRuntimeStatus
{
   public enum STATUS
   {
      STARTING, RUNNING
   }

   private final List<ServerRuntimeStatusListener> listeners = new CopyOnWriteArrayList<>();

   public void registerListener(ServerRuntimeStatusListener listener)
   {
      listeners.add(listener);
   }

   public void unregisterListener(ServerRuntimeStatusListener listener)
   {
      listeners.remove(listener);
   }

   public void setStatus(STATUS status)
   {
      for (ServerRuntimeStatusListener listener : listeners)
      {
         listener.notify(status);
      }
   }
}
