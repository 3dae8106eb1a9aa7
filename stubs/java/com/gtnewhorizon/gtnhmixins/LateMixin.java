// Stand-in for GTNH's @LateMixin: marks a late mixin loader, which the host finds and calls.
package com.gtnewhorizon.gtnhmixins;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LateMixin {
}
