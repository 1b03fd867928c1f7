/*
 * Runtime-visible annotation holding names; its empty target set allows it only as a value inside
 * other annotations.
 */
package json;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public
@interface
NameList {

    String[] names();
}
