/*
 * Orders the startup of cluster members through three Hazelcast objects that every member looks up
 * by the same name: a count-down latch, a lock and a semaphore. start() registers this object for
 * status changes and, while holding the lock, reads the latch and arms it when no member reports
 * running. notify() then publishes each status as a member attribute and, on RUNNING, counts the
 * latch down and releases a semaphore permit. Callers check canStart(), then block in
 * waitCompleted() or waitStartCompleted(), and waitForMember() polls the member attributes for one
 * host. With clustering disabled, start() and stop() do nothing.
 */
package com.pb.spectrum.platform.server.database.neo4j;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ICountDownLatch;
import com.hazelcast.core.ILock;
import com.hazelcast.core.ISemaphore;
import com.hazelcast.core.Member;
import com.pb.spectrum.common.repository.external.ServerClusterMemberSync;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatus;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatusListener;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterMemberSyncImpl implements ServerRuntimeStatusListener,ServerClusterMemberSync
{
   private static final Logger logger = LoggerFactory
      .getLogger(ClusterMemberSyncImpl.class);

   private static final String STATUS_ATTRIBUTE = "spectrum.member.status";
   private static final String CLUSTER_COUNT_DOWN_LATCH = "platform.clusterCountDownLatch";
   private static final String CLUSTER_STATUS_CHECK_LOCK = "platform.clusterStatusCheckLock";
   private static final String CLUSTER_START_SEMAPHORE = "platform.clusterStartSemaphore";
   /**
    * Scales the waitStartCompleted() timeout by the number of other nodes.
    */
   private int nodeCount;
   private HazelcastInstance hazelcastInstance;
   private boolean clusterEnabled;
   private ServerRuntimeStatus serverRuntimeStatus;
   private ICountDownLatch countDown;
   private ILock statusLock;
   private ISemaphore startSemaphore;
   /**
    * Last latch count this member read; canStart() depends only on this value, which start(),
    * waitCompleted() and notify() refresh.
    */
   private int count;

   public ClusterMemberSyncImpl()
   {
   }

   public void setNodeCount(int nodeCount)
   {
      this.nodeCount = nodeCount;
   }

   public void setHazelcastInstance(HazelcastInstance hazelcastInstance)
   {
      this.hazelcastInstance = hazelcastInstance;
   }

   public void setClusterEnabled(boolean clusterEnabled)
   {
      this.clusterEnabled = clusterEnabled;
   }

   public void setServerRuntimeStatus(
      ServerRuntimeStatus serverRuntimeStatus)
   {
      this.serverRuntimeStatus = serverRuntimeStatus;
   }

   public void start()
   {
      if (clusterEnabled)
      {
         serverRuntimeStatus.registerListener(this);
         countDown = hazelcastInstance
            .getCountDownLatch(CLUSTER_COUNT_DOWN_LATCH);
         statusLock = hazelcastInstance.getLock(CLUSTER_STATUS_CHECK_LOCK);
         startSemaphore = hazelcastInstance
            .getSemaphore(CLUSTER_START_SEMAPHORE);
         // The lock makes reading the count, counting running members and arming the latch one
         // step, so a member starting at the same moment reads the count only after the first has
         // armed it.
         statusLock.lock();
         try
         {
            // The count is read before the latch may be armed, so the first member keeps 0 here
            // and may start, while later members read 1 and must wait.
            count = countDown.getCount();
            int numberOfRunning = getNumberOfRunning();
            // no member is running yet: arm the latch so the others wait for this one
            if (count == 0 && numberOfRunning == 0)
            {
               countDown.trySetCount(1);
            }
            startSemaphore.init(1);
         }
         finally
         {
            statusLock.unlock();
         }
      }
   }

   public void stop()
   {
      if (clusterEnabled)
      {
         serverRuntimeStatus.unregisterListener(this);
         // Counting down on stop releases members blocked in waitCompleted() even if this member
         // never reported RUNNING.
         countDown.countDown();
         if (statusLock.isLockedByCurrentThread())
         {
            statusLock.unlock();
         }
      }
   }

   public String getHost()
   {
      return hazelcastInstance.getCluster()
         .getLocalMember().getAddress().getHost();
   }

   /**
    * True when the last count read was 0, for example on the first member to start or after
    * waitCompleted() saw the latch open.
    */
   public boolean canStart()
   {
      return count == 0;
   }

   public boolean waitForMember(String host,
      int timeOut)
   {
      boolean started = false;
      // timeOut is in milliseconds because it is added to the current time in milliseconds.
      long timeoutExpired = System.currentTimeMillis()
         + timeOut;
      try
      {
         while (System.currentTimeMillis() < timeoutExpired && !started)
         {
            for (Member member : hazelcastInstance.getCluster().getMembers())
            {
               String status = member.getStringAttribute(STATUS_ATTRIBUTE);
               logger.debug("  " + status);
               if (member.getAddress().getHost().equals(host)
                  && ServerRuntimeStatus.STATUS.RUNNING
                     .toString().equals(status))
               {
                  started = true;
                  break;
               }
            }
            // The sleep also runs once after a match, so the call can last up to five seconds
            // longer than timeOut.
            Thread.sleep(5000);
         }
      }
      catch (InterruptedException e)
      {
         // Reported as the member not having started; the interrupt stays set for the caller.
         Thread.currentThread().interrupt();
         started = false;
      }
      catch (Exception e)
      {
         // Any other failure is reported as the member not having started.
         started = false;
      }
      return started;
   }

   public boolean waitStartCompleted(int timeOut, TimeUnit units)
   {
      boolean started;
      try
      {
         if (startSemaphore.availablePermits() == 0)
         {
            logger.info("Waiting servers initialization ...");
         }
         // The wait grows with the other nodes: timeOut 30 and nodeCount 3 allow 60 units, while
         // nodeCount 1 gives 0, so only an immediately available permit succeeds.
         started = startSemaphore.tryAcquire(timeOut * (nodeCount - 1), units);
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
         started = false;
      }
      catch (Exception e)
      {
         started = false;
      }
      return started;
   }

   public boolean waitCompleted(int timeOut,
      TimeUnit units)
   {
      boolean started;
      try
      {
         // On success the refreshed count lets canStart() report true afterwards.
         started = countDown.await(timeOut, units);
         if (started)
         {
            count = countDown.getCount();
         }
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
         started = false;
      }
      catch (Exception e)
      {
         started = false;
      }
      return started;
   }

   @Override
   public void notify(ServerRuntimeStatus.STATUS status)
   {
      // Other members read this attribute in getNumberOfRunning() and waitForMember().
      hazelcastInstance.getCluster().getLocalMember()
         .setStringAttribute(STATUS_ATTRIBUTE, status.name());
      if (status == ServerRuntimeStatus.STATUS.RUNNING)
      {
         // Counting down opens the latch for waitCompleted() callers, and each released permit
         // lets one waitStartCompleted() caller proceed.
         countDown.countDown();
         count = countDown.getCount();
         startSemaphore.release();
      }
   }

   private int getNumberOfRunning()
   {
      int result = 0;
      // Members that have not published a status return null and are not counted.
      for (Member member : hazelcastInstance.getCluster().getMembers())
      {
         String status = member.getStringAttribute(STATUS_ATTRIBUTE);
         logger.debug("  " + status);
         if (ServerRuntimeStatus.STATUS.RUNNING.toString().equals(status))
         {
            result += 1;
         }
      }
      return result;
   }
}
