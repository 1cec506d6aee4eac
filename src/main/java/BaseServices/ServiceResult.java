package BaseServices;

/**
 * A result that a service hands to its ServiceResultListener.
 */
public class ServiceResult {
}
