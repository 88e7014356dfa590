// Stand-in for the Paper API, written from CoreLink's calls; not Paper's own code.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** When true the handler is skipped for an event already cancelled. */
    boolean ignoreCancelled() default false;
}
