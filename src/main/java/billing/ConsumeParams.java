/*
 * Carries one purchase token built through the Builder from builder(). build refuses a null token
 * with IllegalArgumentException, so instances from build always hold a token. The constructors are
 * package-private and take an access-tag argument passed as null.
 */
package billing;

public final class ConsumeParams {
    private String purchaseToken;

    ConsumeParams(ConsumeParamsAccessTag tag) {

    }

    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * Static setter through which build stores the token into the new instance.
     */
    static void setPurchaseToken(ConsumeParams consumeParams, String str) {
        consumeParams.purchaseToken = str;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public final static class Builder {
        private String purchaseToken;

        Builder(ConsumeParamsBuilderAccessTag tag) {

        }

        public ConsumeParams build() {
            String str = this.purchaseToken;
            if (str != null) {
                ConsumeParams consumeParams = new ConsumeParams(null);
                ConsumeParams.setPurchaseToken(consumeParams, str);
                return consumeParams;
            }
            throw new IllegalArgumentException("Purchase token must be set");
        }

        public Builder setPurchaseToken(String str) {
            this.purchaseToken = str;
            return this;
        }
    }

}
