/* Stand-in for AppMetrica's Revenue: an amount in micros of a currency, with product, payload and an optional store receipt. */
package com.yandex.metrica;

import java.util.Currency;

public class Revenue {
    private final Builder fields;

    /**
     * Keeps the builder itself, so later builder calls still change this Revenue; AppMetrica's
     * Revenue copies the values into its own final fields.
     */
    private Revenue(Builder fields) {
        this.fields = fields;
    }

    public static Builder newBuilderWithMicros(long priceMicros, Currency currency) {
        return new Builder(priceMicros, currency);
    }

    @Override
    public String toString() {
        return fields.priceMicros + " micros " + fields.currency + " product " + fields.productID
                + " payload " + fields.payload + (fields.receipt == null ? "" : " receipt " + fields.receipt);
    }

    public static class Builder {
        private final long priceMicros;
        private final Currency currency;
        private String productID;
        private String payload;
        private Receipt receipt;

        Builder(long priceMicros, Currency currency) {
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        public Builder withProductID(String productID) {
            this.productID = productID;
            return this;
        }

        public Builder withPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder withReceipt(Receipt receipt) {
            this.receipt = receipt;
            return this;
        }

        public Revenue build() {
            return new Revenue(this);
        }
    }

    public static class Receipt {
        private String data;
        private String signature;

        public static Builder newBuilder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return data + " signature " + signature;
        }

        public static class Builder {
            private final Receipt receipt = new Receipt();

            public Builder withData(String data) {
                receipt.data = data;
                return this;
            }

            public Builder withSignature(String signature) {
                receipt.signature = signature;
                return this;
            }

            /**
             * Returns the same Receipt on every call, unlike AppMetrica, which builds a new one
             * each time.
             */
            public Receipt build() {
                return receipt;
            }
        }
    }
}
