/*
 * Runs ClusterMemberSyncImpl against real Hazelcast members bound to loopback, each with its own
 * ServerRuntimeStatus. With two expected nodes the first member may start at once, while a later
 * one is held until the first reports RUNNING; stop on the first also frees waiters. Each member
 * is created through member() and wired through start(), whose setters all run before start().
 */
package com.pb.spectrum.platform.server.database.neo4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.common.repository.external.ServerClusterMemberSync;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatus;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatus.STATUS;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ClusterMemberSyncImplTest
{
   @After
   public void shutdown()
   {
      // Hazelcast instances are JVM-wide, so without this the next test's members would join
      // leftovers from this one.
      Hazelcast.shutdownAll();
   }

   private static HazelcastInstance member()
   {
      Config config = new Config();
      config.setProperty("hazelcast.phone.home.enabled", "false");
      config.setProperty("hazelcast.socket.bind.any", "false");
      // A one-second join wait keeps member creation quick, since each test starts up to three
      // members.
      config.setProperty("hazelcast.wait.seconds.before.join", "1");
      NetworkConfig network = config.getNetworkConfig();
      network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
      network.getJoin().getMulticastConfig().setEnabled(false);
      network.getJoin().getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
      return Hazelcast.newHazelcastInstance(config);
   }

   private static ClusterMemberSyncImpl start(HazelcastInstance member, ServerRuntimeStatus status)
   {
      ClusterMemberSyncImpl sync = new ClusterMemberSyncImpl();
      // Two nodes: the assertions expect the first member to start freely and the second to wait.
      sync.setNodeCount(2);
      sync.setClusterEnabled(true);
      sync.setHazelcastInstance(member);
      sync.setServerRuntimeStatus(status);
      sync.start();
      return sync;
   }

   @Test
   public void membersStartOneAfterAnother() throws Exception
   {
      ServerRuntimeStatus firstStatus = new ServerRuntimeStatus();
      ServerClusterMemberSync first = start(member(), firstStatus);
      assertTrue(first.canStart());
      assertEquals("127.0.0.1", first.getHost());
      assertTrue(first.waitStartCompleted(1, TimeUnit.SECONDS));

      ServerClusterMemberSync second = start(member(), new ServerRuntimeStatus());
      assertFalse(second.canStart());
      // STARTING alone releases nothing, so both one-second waits below time out and return false.
      firstStatus.setStatus(STATUS.STARTING);
      assertFalse(second.waitCompleted(1, TimeUnit.SECONDS));
      assertFalse(second.waitStartCompleted(1, TimeUnit.SECONDS));

      firstStatus.setStatus(STATUS.RUNNING);
      assertTrue(second.waitCompleted(1, TimeUnit.SECONDS));
      assertTrue(second.canStart());
      assertTrue(second.waitStartCompleted(1, TimeUnit.SECONDS));
      assertTrue(second.waitForMember("127.0.0.1", 1000));
      assertFalse(second.waitForMember("127.0.0.2", 1000));

      // a member running in the cluster keeps a later one from arming the latch again
      HazelcastInstance third = member();
      assertTrue(start(third, new ServerRuntimeStatus()).canStart());
      // Hazelcast latches are shared cluster-wide by name, so the third instance sees the same
      // latch the others used.
      assertEquals(0, third.getCountDownLatch("platform.clusterCountDownLatch").getCount());
   }

   @Test
   public void stopReleasesWaitingMembersAndStopsListening() throws Exception
   {
      HazelcastInstance firstMember = member();
      ServerRuntimeStatus firstStatus = new ServerRuntimeStatus();
      ClusterMemberSyncImpl first = start(firstMember, firstStatus);
      ClusterMemberSyncImpl second = start(member(), new ServerRuntimeStatus());
      FutureTask<Boolean> waiting = new FutureTask<>(() -> second.waitCompleted(30, TimeUnit.SECONDS));
      // The wait runs on its own thread with a 30-second limit; after 500 ms it must still be
      // pending, proving second really blocks.
      new Thread(waiting).start();
      Thread.sleep(500);
      assertFalse(waiting.isDone());

      first.stop();
      // stop on the first member must release the waiter with true; the 10-second bound makes a
      // hang fail instead of stalling.
      assertTrue(waiting.get(10, TimeUnit.SECONDS));
      firstStatus.setStatus(STATUS.RUNNING);
      // A status change after stop must leave the member attribute unset, so nothing wired by
      // first reacts once stopped.
      assertNull(firstMember.getCluster().getLocalMember().getStringAttribute("spectrum.member.status"));
   }

   @Test
   public void disabledClusterNeedsNoMember()
   {
      ClusterMemberSyncImpl sync = new ClusterMemberSyncImpl();
      // No Hazelcast instance or status is supplied; with clustering off canStart must still be
      // true.
      sync.setClusterEnabled(false);
      sync.start();
      assertTrue(sync.canStart());
      sync.stop();
   }
}
