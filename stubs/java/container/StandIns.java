// Stand-ins for the device services that the handlers use and that the device's own container
// provides: the tech console, the client identity, the HTTP client factories, the security utils,
// the cloud gateway and a configurations-ready callback. Plain replacements, registered by
// Container; not the device's code.
package container;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.config.IConfigurationsReadyCallback;
import com.ge.dspmicro.device.api.techconsole.ITechconsole;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Groups the service objects that Container registers; each reads its behaviour from system
 * properties when it is built: container.watchdog and container.enrolled default to true, and
 * container.device.id defaults to device-1. The HTTP clients send real requests and turn any I/O
 * failure into a null answer. deleteHttpClient casts its argument to Client, so it takes only
 * clients made by this factory. The gateway queues every status it is handed, so tests can poll
 * them in order.
 */
final class StandIns {
    private StandIns() {
    }

    /** The tech console: on/off state, starting off; the watchdog is active from a setting. */
    static final class Techconsole implements ITechconsole {
        private volatile boolean enabled;
        private final boolean watchdog = Boolean.parseBoolean(System.getProperty("container.watchdog", "true"));

        public boolean isConsoleEnabled() {
            return enabled;
        }

        public boolean isWatchdogActive() {
            return watchdog;
        }

        public void enableConsole(boolean persist) {
            enabled = true;
            System.out.println("techconsole: console enabled");
        }

        public void disableConsole(boolean persist) {
            enabled = false;
            System.out.println("techconsole: console disabled");
        }
    }

    /** The client identity: device id and enrolment from settings, URLs on the cloud stand-in. */
    static final class ClientIdentity implements IClientIdentity {
        private final String cloud;
        private final String deviceId = System.getProperty("container.device.id", "device-1");
        private final boolean enrolled = Boolean.parseBoolean(System.getProperty("container.enrolled", "true"));

        ClientIdentity(String cloudAddress) {
            this.cloud = cloudAddress;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public boolean isEnrolled() {
            return enrolled;
        }

        public URL getCloudUploadURL() {
            try {
                return getCloudURI("/svc/config/v1/device/%s/upload").toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }

        public URI getCloudURI(String pathFormat) {
            return URI.create(cloud + String.format(pathFormat, deviceId));
        }

        public void renewCertificateBased() throws PredixCloudIdentityException {
            if (!enrolled) {
                throw new PredixCloudIdentityException("device " + deviceId + " is not enrolled");
            }
            System.out.println("identity: certificate of " + deviceId + " renewed");
        }
    }

    /** Both HTTP client factories: each client sends its requests for real with Apache HttpClient. */
    static final class HttpClientFactory implements IHttpClientFactory, IPredixCloudHttpClientFactory {
        public IHttpClient createHttpClient() {
            return new Client();
        }

        public IHttpClient createPredixCloudHttpClient() {
            return new Client();
        }

        public void deleteHttpClient(IHttpClient client) {
            try {
                ((Client) client).http.close();
            } catch (IOException e) {
                System.out.println("http: " + e);
            }
        }
    }

    static final class Client implements IHttpClient {
        final CloseableHttpClient http = HttpClients.createDefault();

        public HttpResponseWrapper sendRequest(HttpUriRequest request) {
            try {
                HttpResponse response = http.execute(request);
                EntityUtils.consume(response.getEntity());
                return new HttpResponseWrapper(response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase());
            } catch (IOException e) {
                System.out.println("http: " + request.getMethod() + " " + request.getURI() + " failed: " + e);
                return null;
            }
        }
    }

    /** The security utils: configuration binding and copying through Configuration Admin. */
    static final class SecurityUtils implements ISecurityUtils {
        private final Bundle framework;

        SecurityUtils(Bundle framework) {
            this.framework = framework;
        }

        public void bindConfigurationToBundle(String pid, String bundleLocation) {
            BundleContext context = framework.getBundleContext();
            ServiceReference<ConfigurationAdmin> ref = context.getServiceReference(ConfigurationAdmin.class);
            try {
                context.getService(ref).getConfiguration(pid, null).setBundleLocation(bundleLocation);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            } finally {
                context.ungetService(ref);
            }
        }

        public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties) {
            if (properties == null) {
                return null;
            }
            Dictionary<String, Object> copy = new Hashtable<>();
            for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                copy.put(key, properties.get(key));
            }
            return copy;
        }
    }

    /** The cloud gateway: prints and keeps every status it is handed. */
    static final class CloudGateway implements ICloudGateway {
        final BlockingQueue<CommandStatus> submitted = new LinkedBlockingQueue<>();

        public void submitStatus(CommandStatus status) {
            System.out.println("gateway: task " + status.getTaskId() + " " + status.getStatus() + ": "
                    + status.getStatusMessage() + "\n" + status.getStatusDetailedMessage());
            submitted.add(status);
        }
    }

    /** A configurations-ready callback, registered only when its setting is on. */
    static final class ConfigurationsReady implements IConfigurationsReadyCallback {
        public void configurationsReady(String[] folders) {
            System.out.println("callback: configurations ready in " + Arrays.toString(folders));
        }
    }
}
