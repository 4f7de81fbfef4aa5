package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.List;

/**
 * Stand-in for the LINE SDK's LineAuthenticationParams: the scopes a login asks for.
 */
public class LineAuthenticationParams {
	private final List<Scope> mScopes;

	private LineAuthenticationParams(Builder builder) {
		mScopes = builder.mScopes;
	}

	public static final class Builder {
		private List<Scope> mScopes;

		public Builder scopes(List<Scope> scopes) {
			mScopes = scopes;
			return this;
		}

		public LineAuthenticationParams build() {
			return new LineAuthenticationParams(this);
		}
	}
}
