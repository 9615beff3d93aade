// Does the server's part: starts one Hazelcast member on loopback, wires ClusterMemberSyncImpl
// and stands for the server's own initialisation until Enter is pressed.
import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.common.repository.external.ServerClusterMemberSync;
import com.pb.spectrum.platform.server.common.status.ServerRuntimeStatus;
import com.pb.spectrum.platform.server.database.neo4j.ClusterMemberSyncImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class ClusterMemberSyncExample
{
   public static void main(String[] args) throws Exception
   {
      // NODE_COUNT is required; without it only the usage line is printed and no member is
      // started.
      if (args.length == 0)
      {
         System.out.println("usage: ClusterMemberSyncExample NODE_COUNT [HOST]");
         return;
      }
      Config config = new Config();
      config.setProperty("hazelcast.phone.home.enabled", "false");
      config.setProperty("hazelcast.socket.bind.any", "false");
      NetworkConfig network = config.getNetworkConfig();
      network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
      network.getJoin().getMulticastConfig().setEnabled(false);
      network.getJoin().getTcpIpConfig().setEnabled(true).addMember("127.0.0.1");
      HazelcastInstance member = Hazelcast.newHazelcastInstance(config);

      ServerRuntimeStatus status = new ServerRuntimeStatus();
      ClusterMemberSyncImpl impl = new ClusterMemberSyncImpl();
      // NODE_COUNT must parse as an int, or Integer.parseInt throws NumberFormatException.
      impl.setNodeCount(Integer.parseInt(args[0]));
      impl.setClusterEnabled(true);
      impl.setHazelcastInstance(member);
      impl.setServerRuntimeStatus(status);
      // All four setters run before start, in the same order the test helper uses.
      impl.start();

      ServerClusterMemberSync sync = impl;
      System.out.println("getHost: " + sync.getHost());
      boolean canStart = sync.canStart();
      System.out.println("canStart: " + canStart);
      // A false result blocks for up to 60 seconds in waitCompleted; the outcome is only printed,
      // and startup continues either way.
      if (!canStart)
      {
         System.out.println("waitCompleted: " + sync.waitCompleted(60, TimeUnit.SECONDS));
      }
      System.out.println("waitStartCompleted: " + sync.waitStartCompleted(60, TimeUnit.SECONDS));

      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      System.out.println("Press Enter once this server has initialised");
      in.readLine();
      // Listeners registered on status receive RUNNING here; the test shows this is what lets a
      // waiting second member's waitCompleted return true.
      status.setStatus(ServerRuntimeStatus.STATUS.RUNNING);
      System.out.println("status: RUNNING");
      // The optional HOST argument is passed to waitForMember with a timeout of 30000.
      if (args.length > 1)
      {
         System.out.println("waitForMember: " + sync.waitForMember(args[1], 30000));
      }
      System.out.println("Press Enter to stop");
      in.readLine();
      // stop comes before shutdown; the test expects stop to release members still waiting on this
      // one.
      impl.stop();
      member.shutdown();
   }
}
