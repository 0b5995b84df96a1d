/*
 * Subscribes to a JMS topic found through JNDI with a message selector, counts delivered messages,
 * and once per interval prints the count as a per-second rate. main runs one Subscriber on its own
 * thread and waits for it. The loop ends only on an exception, after which the connection is
 * closed if it was opened. The count is shared between the JMS delivery thread and the subscriber
 * thread, each holding the listener's lock.
 */
import java.io.InputStream;
import java.rmi.RMISecurityManager;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

/**
 * A simple JMS client that registers a subscription with a
 * Topic service using a selector, then prints a message
 * rate after each time interval.
 */
public class JMSClient {
   private static class Listener implements MessageListener {
      public int m_count = 0;
      
      /**
       * Locks the same monitor that processMessages uses, so no increment is lost between reading
       * the count and resetting it.
       */
      public synchronized void onMessage(Message message) {
          ++m_count;
      }
   }
   
   /**
    * A JMS subscriber that applies selector rules defined by m_selector.
    */
   private static class Subscriber implements Runnable {
      private final long m_interval = 1000;
      private Listener m_listener;
      private double m_rate;
      private String m_selector;
      
      /**
       * @param selector The MessageSelector to use when subscribing.
       */
      private Subscriber(String selector) {
         m_selector = selector;
      }
      
      /**
       * Create a TopicConnection and register the monitor client
       * as a subscriber on the BeanCache Topic, using the appropriate
       * MessageSelector.
       */
      public void run() {
         TopicConnection connection = null;
         
         try{
            // Loaded from the classpath root before the InitialContext is built, so both lookups
            // use these settings.
            InputStream in = getClass().getResourceAsStream("/defaultjndi.properties");
            Properties props = new Properties();
            try (in) {
               props.load(in);
            }
            Context context = new InitialContext(props);
            TopicConnectionFactory factory = (TopicConnectionFactory)PortableRemoteObject.narrow(context.lookup("TopicConnectionFactory"), TopicConnectionFactory.class);
            connection = factory.createTopicConnection();
            TopicSession session = connection.createTopicSession(false, Session.DUPS_OK_ACKNOWLEDGE);
            Topic topic = (Topic)PortableRemoteObject.narrow(context.lookup("topic/beancache"), Topic.class);
            // The false noLocal flag still delivers messages published on this same connection.
            TopicSubscriber sub = session.createSubscriber(topic, m_selector, false);
            m_listener = new Listener();
            sub.setMessageListener(m_listener);
            // The listener is attached before start, so no delivery happens before m_listener is
            // set.
            connection.start();
            
            while ( true ) {
               Thread.sleep(m_interval); 
               processMessages();
               System.out.println("Rate of messages with selector '" + m_selector + "': " + getMessageRate() + " messages per second.");
            }
         } catch (Exception e) {
            e.printStackTrace();
            // Still null if the failure came before createTopicConnection.
            if ( connection != null ) {
               try {
                  connection.close();
               } catch (JMSException ignored) {
                  
               }
            }
            
            return;
         }
      }
      
      private void processMessages() {
          synchronized (m_listener) {
             // The interval is turned into whole seconds, so 1000 ms gives a divisor of 1 and 250
             // counted messages give 250.0.
             m_rate = (1.0 * m_listener.m_count) / (m_interval / 1000);
             m_listener.m_count = 0;         
          }
      }
      
      private double getMessageRate() {
         return m_rate;
      }
   }
   
   public static void main(String[] args) {
      try {
         System.setProperty("java.security.policy", "BeanCacheMonitor.policy");
         System.setSecurityManager(new RMISecurityManager());
         Subscriber s = new Subscriber("TYPE = 'CACHE'");
         Thread t = new Thread(s);
         t.start();
         // Blocks main until run returns, which happens only after an exception.
         t.join();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
