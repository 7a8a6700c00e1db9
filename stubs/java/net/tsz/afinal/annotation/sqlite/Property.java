// Stand-in for afinal (net.tsz.afinal), a library no registry serves: the field annotation that renames a column and gives its default value.
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
	public String column() default "";

	public String defaultValue() default "";
}
