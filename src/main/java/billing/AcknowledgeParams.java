/*
 * Carries one purchase token. Instances come from the Builder returned by builder(), and build
 * throws IllegalArgumentException when no token was set. Every instance made by build therefore
 * has a non-null token. Both constructors are package-private and take an access-tag argument that
 * is passed as null.
 */
package billing;

public final class AcknowledgeParams {
    private String purchaseToken;

    AcknowledgeParams(AcknowledgeParamsAccessTag tag) {

    }

    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * build uses this static setter to fill the private token field after creating the instance.
     */
    static void setPurchaseToken(AcknowledgeParams acknowledgeParams, String str) {
        acknowledgeParams.purchaseToken = str;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public final static class Builder {
        private String purchaseToken;

        Builder(AcknowledgeParamsBuilderAccessTag tag) {

        }

        public AcknowledgeParams build() {
            String str = this.purchaseToken;
            if (str != null) {
                AcknowledgeParams acknowledgeParams = new AcknowledgeParams(null);
                AcknowledgeParams.setPurchaseToken(acknowledgeParams, str);
                return acknowledgeParams;
            }
            throw new IllegalArgumentException("Purchase token must be set");
        }

        public Builder setPurchaseToken(String str) {
            this.purchaseToken = str;
            return this;
        }
    }

}
