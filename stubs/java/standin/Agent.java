// The host's Java agent (-javaagent:target/finemods-agent.jar): sets up the mixin library before any game
// class loads, so that the mixins are applied to the classes the host loads, as the real loader does.
package standin;

import java.lang.instrument.Instrumentation;

public final class Agent {
    /** The JVM's instrumentation, while the host runs with the agent. */
    public static Instrumentation inst;

    public static void premain(String args, Instrumentation instrumentation) {
        inst = instrumentation;
        Mixins.boot(instrumentation);
    }
}
