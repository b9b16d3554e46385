/*
 * Adapts gateway analytics HTTP events to the HttpEventDelegate view that the abstract base
 * handler works with, and is registered as a named singleton. The wrap hook gives each event a
 * thin wrapper whose getters read from the event on every call instead of copying its fields. The
 * wrapper converts a few fields as it reads them: disposition enums are mapped, ids are turned
 * into strings, and policy fields come from an optional violation. Invocation ids are passed to
 * Strings.processInvocationId unchanged.
 */
package com.garletia.analytics.collector.agent;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.garletia.analytics.collector.util.Strings;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

@Named("mule.agent.analytics.gw_http_events")
@Singleton
public class ApiGatewayHttpEventHandler extends AbstractApiGatewayHttpEventHandler<AnalyticsHttpEvent> {
    private static class HttpEventDelegateImpl implements HttpEventDelegate {
        /**
         * Translates the gateway's disposition enum into the handler's own RequestDisposition.
         * Only PROCESSED and BLOCKED have entries, so any other gateway constant produces null
         * from getRequestDisposition.
         */
        private static ImmutableMap<com.garletia.mule.runtime.gw.api.analytics.RequestDisposition, RequestDisposition>
                requestDispositionMap =
                Maps.immutableEnumMap(ImmutableMap.of(
                        com.garletia.mule.runtime.gw.api.analytics.RequestDisposition.PROCESSED,
                        RequestDisposition.PROCESSED,
                        com.garletia.mule.runtime.gw.api.analytics.RequestDisposition.BLOCKED,
                        RequestDisposition.BLOCKED
                ));

        /**
         * The wrapped event that every getter below reads from. Nothing is cached, so values
         * reflect the event at the time of each call.
         */
        private AnalyticsHttpEvent delegate;

        private HttpEventDelegateImpl(AnalyticsHttpEvent delegate) {
            this.delegate = delegate;
        }

        @Override
        public String toString() {
            return delegate.toString();
        }

        @Override
        @Nullable
        public RequestDisposition getRequestDisposition() {
            // An unmapped or absent disposition returns null instead of throwing, which is why
            // this method is marked @Nullable.
            return requestDispositionMap.get(delegate.getRequestDisposition());
        }

        @Override
        public String getEventId() {
            return delegate.getEventId();
        }

        @Override
        public int getStatusCode() {
            return delegate.getStatusCode();
        }

        @Override
        public int getRequestBytes() {
            return delegate.getRequestBytes();
        }

        @Override
        public int getResponseBytes() {
            return delegate.getResponseBytes();
        }

        @Override
        public String getClientId() {
            return delegate.getClientId();
        }

        @Override
        public String getClientApp() {
            // The client app comes from the event's application name, not from a field of the same
            // name.
            return delegate.getApplicationName();
        }

        @Override
        public String getClientIp() {
            return delegate.getClientIp();
        }

        @Override
        public String getVerb() {
            return delegate.getVerb();
        }

        @Override
        public String getPath() {
            return delegate.getPath();
        }

        @Override
        public String getUserAgent() {
            return delegate.getUserAgent();
        }

        @Override
        public String getApiId() {
            // Objects.toString with a null default returns null when the id is missing, not the
            // text "null". Otherwise it returns the id's own toString.
            return Objects.toString(delegate.getApiId(), null);
        }

        @Override
        public String getApiName() {
            return delegate.getApiName();
        }

        @Override
        public String getApiVersion() {
            return delegate.getApiVersion();
        }

        @Nullable
        @Override
        public String getApiVersionId() {
            return Objects.toString(delegate.getApiVersionId(), null);
        }

        @Nullable
        @Override
        public String getApiInstanceLabel() {
            // The instance label is read from the event's instance name.
            return delegate.getInstanceName();
        }

        @Nullable
        @Override
        public String getPolicyId() {
            // Every policy getter returns null when the event carries no violation, so a request
            // that passed all policies has no policy id, name or outcome.
            final PolicyViolation pv = delegate.getPolicyViolation();
            return pv != null ? pv.getPolicyId() : null;
        }

        @Nullable
        @Override
        public String getPolicyName() {
            final PolicyViolation pv = delegate.getPolicyViolation();
            return pv != null ? pv.getPolicyName() : null;
        }

        @Nullable
        @Override
        public String getPolicyOutcome() {
            final PolicyViolation pv = delegate.getPolicyViolation();
            // The outcome object is turned into text, and a missing outcome also gives null.
            return pv != null ? Objects.toString(pv.getOutcome(), null) : null;
        }

        @Override
        public String getReceivedTs() {
            return delegate.getReceivedTs();
        }

        @Override
        public String getRepliedTs() {
            return delegate.getRepliedTs();
        }

        @Nullable
        @Override
        public String getFlowName() {
            return delegate.getFlowName();
        }

        @Nullable
        @Override
        public String getAppName() {
            // The app name comes from the event's Mule application name.
            return delegate.getMuleAppName();
        }
    }

    @Override
    protected String processInvocationId(String id) {
        return Strings.processInvocationId(id);
    }

    @Override
    protected HttpEventDelegate wrap(AnalyticsHttpEvent target){
        // A fresh wrapper is built for each event passed in.
        return new HttpEventDelegateImpl(target);
    }
}
