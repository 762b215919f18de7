package ptca;

/**
 * 아무런 제한을 두지 않는 기본 정책.
 */
public class DefaultPolicy implements CertificatePolicyID {

	String deviceSerial = null;

    /**
     * Keeps cn as the device serial and places no restriction.
     */
    public DefaultPolicy(String cn) {
        this.deviceSerial = cn;
    }
    
}
