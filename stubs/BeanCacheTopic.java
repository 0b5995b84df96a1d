import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the BeanCache topic service and the cache that publishes to it: an ActiveMQ
 * broker on the address that defaultjndi.properties names, and, once a second, for each
 * TYPE=COUNT argument, COUNT messages on topic beancache whose string property TYPE is TYPE.
 * With no argument it only serves the broker.
 */
public class BeanCacheTopic {
   private static final String URL = "tcp://localhost:61616";

   public static void main(String[] args) throws Exception {
      BrokerService broker = new BrokerService();
      broker.setPersistent(false);
      broker.setUseJmx(false);
      broker.addConnector(URL);
      broker.start();
      TopicConnection connection = new ActiveMQConnectionFactory(URL).createTopicConnection();
      TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
      TopicPublisher publisher = session.createPublisher(session.createTopic("beancache"));
      while ( true ) {
         for ( String arg : args ) {
            String[] typeAndCount = arg.split("=");
            for ( int i = 0; i < Integer.parseInt(typeAndCount[1]); ++i ) {
               Message message = session.createMessage();
               message.setStringProperty("TYPE", typeAndCount[0]);
               publisher.publish(message);
            }
         }
         Thread.sleep(1000);
      }
   }
}
