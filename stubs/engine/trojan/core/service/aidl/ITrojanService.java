// VPN engine stand-in: not the real engine; a plain replacement so the app's code runs.
package trojan.core.service.aidl;

/** The engine service handle; the app calls nothing on it. */
public interface ITrojanService {
}
