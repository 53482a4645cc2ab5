// Stand-in for Google Play Billing (billing 5.1.0 is served, but it only talks to the Play Store), see BillingClient.
// The store's products come from catalogue.properties beside this file.
package com.android.billingclient.api;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class Catalogue {
    static final class Product {
        final String id;
        final String type;
        final String title;
        final String description;
        final long priceMicros;
        final String currency;

        Product(Properties p, String id) {
            this.id = id;
            type = p.getProperty(id + ".type");
            title = p.getProperty(id + ".title");
            description = p.getProperty(id + ".description");
            priceMicros = Long.parseLong(p.getProperty(id + ".priceMicros"));
            currency = p.getProperty(id + ".currency");
        }

        String formattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            return format.format(priceMicros / 1_000_000.0);
        }
    }

    static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();

    static {
        Properties p = new Properties();
        try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String id : p.getProperty("products").split(","))
            PRODUCTS.put(id, new Product(p, id));
    }

    private Catalogue() {}

    /** The product of that id and type, or null if the store does not sell it. */
    static Product find(String id, String type) {
        Product product = PRODUCTS.get(id);
        return product != null && product.type.equals(type) ? product : null;
    }
}
