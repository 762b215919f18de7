package ptca;

/**
 * Member-less type that serves as the lookup key for CAContext.getIssuePolicy.
 */
public interface CertificatePolicyID {

}
