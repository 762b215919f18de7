package common;

/**
 * PKCS #5 방식(PBES1, PBES2)에 맞는 PBEPrivateKeyMaker 를 돌려준다.
 */
public class PBEPrivateKeyMakerManager {

	public enum PBESTYPE {
		PBES1,
		PBES2
	}

	/**
	 * 알고리즘은 makePbePrivateKeyBytes 의 pbeAlg 가 정하므로 한 클래스가 두 방식을 모두 맡는다.
	 */
	public static PBEPrivateKeyMaker getPBEPrivateKeyMaker(PBESTYPE type) {
		return new PBEPrivateKeyMaker();
	}
}
