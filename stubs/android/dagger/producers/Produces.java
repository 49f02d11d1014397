// Stand-in for the Dagger producers annotation Produces (dagger-producers is not served here); it marks, and
// nothing processes it.
package dagger.producers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.METHOD)
public @interface Produces {
}
