/*
 * Supplies ActiveMQ defaults and property key names to the generic MQConstProvider contract
 * through the single shared APROVIDER instance, since the constructor is private. The defaults are
 * the tcp scheme, localhost and port 61616, the default location comes from
 * ActiveMQConnectionFactory, and the default properties are delegated to ActivemqPoolLazys.
 */
package gu.simplemq.activemq;

import gu.simplemq.MQConstProvider;

import java.util.Properties;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActivemqConstProvider implements MQConstProvider, ActivemqConstants{
    public static final ActivemqConstProvider APROVIDER = new ActivemqConstProvider();

    private ActivemqConstProvider() {
    }

    @Override
    public String getDefaultSchema() {
        return "tcp"; //$NON-NLS-1$
    }

    @Override
    public String getDefaultHost() {
        return "localhost"; //$NON-NLS-1$
    }

    @Override
    public int getDefaultPort() {
    	return 61616;
    }
    
    @Override
    public String getDefaultMQLocation() {
    	return ActiveMQConnectionFactory.DEFAULT_BROKER_BIND_URL;
    }

    @Override
    public String getMainLocationName() {
        return "brokerURL";
    }

    @Override
    public String getMainUserName() {
        return "userName";
    }

    @Override
    public String getMainPassword() {
        return "password";
    }

    @Override
    public String getMainClientID() {
        return "clientID";
    }

    /**
     * Every call to getOptionalLocationNames returns this same array instance, so anything written
     * into it is seen by all later callers.
     */
    private static final String[] optionalLocationNames = new String[] { "java.naming.provider.url", "brokerURL" };

    @Override
    public String[] getOptionalLocationNames() {
        return optionalLocationNames;
    }

	@Override
	public Properties getDefaultMQProperties() {
		return ActivemqPoolLazys.DEFAULT_PARAMETERS;
	}

}
