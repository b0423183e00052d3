/*
 * Rejects requests to method handlers whose mapping asks for authentication, unless the server
 * switch is on and the caller's host matches a stored valid address. onIntercept reads the
 * handler's Addition through isNeedAuth. isAuthed then compares the remote host with each address
 * from the address DAO via hostMatches. A refusal surfaces as a 401 UnauthorizedException, not as
 * a return value.
 */
package com.dramerel.elephant.controller;

import com.dramerel.elephant.common.CommonUtil;
import com.dramerel.elephant.common.MyApplication;
import com.yanzhenjie.andserver.error.BasicException;
import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.framework.handler.MethodHandler;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;

import java.net.HttpURLConnection;
import java.net.URI;

public class AuthInterceptor implements HandlerInterceptor {
    @Override
    public boolean onIntercept(HttpRequest request, HttpResponse response, RequestHandler handler) {
        // Only method handlers carry an Addition to inspect; any other handler passes unchecked.
        if (handler instanceof MethodHandler) {
            if (!isAuthed(request, ((MethodHandler) handler).getAddition()))
                throw new UnauthorizedException();
        }
        // Returning false lets the request go on to its handler; a refusal happens only through
        // the exception above.
        return false;
    }


    private boolean isAuthed(HttpRequest request, Addition addition) {
        if (isNeedAuth(addition)) {
            // The switch must be exactly "1"; with any other value every auth-required request is
            // refused.
            if (CommonUtil.getConfig("serverSwitch").equals("1")) {
                String remoteHost = request.getRemoteHost();
                for (String address : MyApplication.getAddressDao().findValidAddressList()) {
                    if (hostMatches(address, remoteHost)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    private static boolean hostMatches(String address, String remoteHost) {
        if (address == null || remoteHost == null || remoteHost.isEmpty()) return false;
        if (address.equalsIgnoreCase(remoteHost)) return true;
        try {
            URI uri = URI.create(address.contains("://") ? address : "//" + address);
            String host = uri.getHost();
            if (host == null) return false;
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            return host.equalsIgnoreCase(remoteHost);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private boolean isNeedAuth(Addition addition) {
        if (addition == null) return false;

        String[] stringType = addition.getStringType();
        if (stringType != null && stringType.length != 0) {
            boolean[] booleanType = addition.getBooleanType();
            if (booleanType != null && booleanType.length != 0) {
                // Only the first entries count: auth is needed when the first string is "auth" in
                // any case and the first boolean is true.
                return stringType[0].equalsIgnoreCase("auth") && booleanType[0];
            }
        }

        return false;
    }

    private static class UnauthorizedException extends BasicException {
        private static final String MESSAGE = "UNAUTHORIZED";

        public UnauthorizedException() {
            super(HttpURLConnection.HTTP_UNAUTHORIZED, MESSAGE);
        }

        public UnauthorizedException(Throwable e) {
            super(HttpURLConnection.HTTP_UNAUTHORIZED, MESSAGE, e);
        }
    }
}
