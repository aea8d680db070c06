/*
 * A Gson TypeToken subclass that adds no members or behavior.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;

public final class JsonTypeToken extends TypeToken
{
}
