// Stand-in for FML's @NetworkCheckHandler: called by the host with the other side's mod list.
package cpw.mods.fml.common.network;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NetworkCheckHandler {
}
