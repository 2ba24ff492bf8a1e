package beldetia.marvin.util;

/**
 * A module that is called back by an id with one parameter.
 */
public interface CallbackIface {
    Object callback(String id, Object parameter);
}
