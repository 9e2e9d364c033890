/*
 * Stand-in for the SDK's marker of members kept for SDK callers but deprecated.
 */
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkDeprecated {
}
