/*
 * Carries one product type string built through the Builder from newBuilder(). build throws
 * IllegalArgumentException when no type was set. The constructor copies the type out of the
 * builder through the static accessor, so changing the builder afterwards leaves a built instance
 * unchanged.
 */
package billing;

public final class ProductParams {
    private final String productType;

    ProductParams(Builder builder, ProductParamsAccessTag tag) {
        this.productType = Builder.getProductType(builder);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public final String getProductType() {
        return this.productType;
    }

    public static class Builder {
        private String productType;

        Builder(ProductParamsBuilderAccessTag tag) {

        }

        static String getProductType(Builder builder) {
            return builder.productType;
        }

        public ProductParams build() {
            if (productType != null) {
                return new ProductParams(this, (ProductParamsAccessTag) null);
            }
            throw new IllegalArgumentException("Product type must be set");
        }

        public Builder setProductType(String str) {
            this.productType = str;
            return this;
        }
    }

}
