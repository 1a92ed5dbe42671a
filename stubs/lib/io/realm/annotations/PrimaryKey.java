// Stand-in for the Realm library (in-memory store; the served Realm needs native code and a bytecode transformer): marks a model's key field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The store looks this up at run time: insertOrUpdate replaces the stored row whose field with this
 * annotation holds the same value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
