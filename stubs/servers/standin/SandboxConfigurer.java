/*
 * Part of the test host (see WebBackEnds): android-all holds old org.apache.http classes that
 * don't match httpclient 4.5, which the app uses, so the sandbox takes those from the class path.
 * The web stand-in is left to the class path too, so that the JVM runs one server.
 */
package standin;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

public class SandboxConfigurer extends AndroidConfigurer {

    public SandboxConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("standin.");
    }
}
