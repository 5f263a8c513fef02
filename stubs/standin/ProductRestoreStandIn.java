// Stand-in for the product-restore server (the placeholder cf.api-service.example/api/v1/: GET
// users/products?id_token=), on loopback. Like the licence stand-in it grants nothing: an ID token of the
// local sign-in stand-in ("local:...") gets an empty list of products, any other token 401 with the
// server's error body. ProductRestorer is pointed here by its preference "ProductRestoreUrl".
package standin;

public class ProductRestoreStandIn extends LocalHttpStandIn {

    /** Value for the preference "ProductRestoreUrl". */
    public String url() {
        return baseUrl() + "/api/v1/";
    }

    @Override
    protected Reply handle(Request request) {
        if (!request.path.equals("/api/v1/users/products")) return null;
        String idToken = request.param("id_token");
        if (idToken == null || !idToken.startsWith("local:")) {
            return Reply.json(401, "{\"response\":{\"status\":{\"code\":401,\"message\":\"invalid id_token\"}}}");
        }
        return Reply.json(200, "[]");
    }
}
