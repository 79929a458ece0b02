/*
 * Contract for objects that convert themselves into a data record of type T.
 */
package app.elvodex.multimodule.library.helpers;

public interface DataTransformer<T>{
    T asData();
}
