/*
 * Runs the JMSClient main class as a child JVM and reads its merged output, line by line, on a
 * daemon thread into a queue that the tests poll. One test starts an in-memory ActiveMQ broker,
 * publishes three CACHE and two OTHER messages on topic beancache, then adds up the reported CACHE
 * rates. The other test runs with no broker and expects the connection error in the output. After
 * each test the child process is killed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Test;

/**
 * Starts the monitor as a user does, a separate java process in the project's root.
 */
public class JMSClientTest {
   private static final String URL = "tcp://localhost:61616";
   private Process m_process;
   private Thread m_reader;
   /**
    * The reader thread fills this queue and the test thread drains it; it has no bound, so the
    * reader never blocks.
    */
   private BlockingQueue<String> m_lines = new LinkedBlockingQueue<>();

   @After
   public void destroyMonitor() {
      if ( m_process != null ) {
         // The first test never waits for the monitor to exit, so without this the child would
         // outlive the test.
         m_process.destroyForcibly();
      }
   }

   @Test
   public void countsOnlyMessagesThatMatchTheSelector() throws Exception {
      BrokerService broker = new BrokerService();
      broker.setPersistent(false);
      broker.setUseJmx(false);
      broker.addConnector(URL);
      broker.start();
      try {
         startMonitor();
         // Publishing starts only after a first rate line appears, which shows the monitor is
         // already running.
         nextRate();
         TopicConnection connection = new ActiveMQConnectionFactory(URL).createTopicConnection();
         TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
         TopicPublisher publisher = session.createPublisher(session.createTopic("beancache"));
         for ( String type : new String[] { "CACHE", "OTHER", "CACHE", "OTHER", "CACHE" } ) {
            Message message = session.createMessage();
            message.setStringProperty("TYPE", type);
            publisher.publish(message);
         }
         connection.close();
         double sum = 0;
         // The three matching messages may be spread over several reports, e.g. 2.0 then 1.0, so
         // rates are added until they reach 3.
         while ( sum < 3 ) {
            sum += nextRate();
         }
         // One more report must add 0; a counted OTHER message would push the sum above 3.0.
         sum += nextRate();
         assertEquals(3.0, sum, 0);
      } finally {
         broker.stop();
      }
   }

   @Test
   public void endsWithTheErrorWhenNoBrokerAnswers() throws Exception {
      startMonitor();
      assertTrue(m_process.waitFor(30, TimeUnit.SECONDS));
      // Lets the reader pass on the last lines before the queue is read.
      m_reader.join(5000);
      String output = String.join("\n", m_lines);
      assertTrue(output, output.contains("javax.jms.JMSException: Could not connect to broker URL: " + URL));
   }

   private void startMonitor() throws Exception {
      // The trim drops a trailing newline from the file, which would otherwise end up in the last
      // classpath entry.
      String classPath = "target/classes" + File.pathSeparator + Files.readString(Paths.get("target/classpath.txt")).trim();
      // Stderr is merged so that an exception trace appears in the same lines as the rates.
      m_process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, "JMSClient")
         .redirectErrorStream(true).start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
      m_reader = new Thread(() -> reader.lines().forEach(m_lines::add));
      m_reader.setDaemon(true);
      m_reader.start();
   }

   private double nextRate() throws InterruptedException {
      String prefix = "Rate of messages with selector 'TYPE = 'CACHE'': ";
      // Lines without the prefix are skipped; poll gives null after 10 seconds with no new line,
      // which ends the loop.
      for ( String line; (line = m_lines.poll(10, TimeUnit.SECONDS)) != null; ) {
         if ( line.startsWith(prefix) ) {
            // For example, prefix + "3.0 messages per second." leaves "3.0", which parses to 3.0.
            return Double.parseDouble(line.substring(prefix.length()).replace(" messages per second.", ""));
         }
      }
      fail("no rate line within 10 seconds");
      return 0;
   }
}
