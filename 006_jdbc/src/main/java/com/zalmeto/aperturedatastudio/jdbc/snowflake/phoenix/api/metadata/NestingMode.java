package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * The ways a nested value can be mapped. Each mode supports certain type kinds.
 *
 */

public enum NestingMode {
	/**
	 * JSONIFY and RAWDATA accept every type kind and NATIVE accepts none. Only LIST is supported
	 * by all of NORMALIZE, FLATTEN and UNWIND.
	 */
	NORMALIZE {
		@Override
		protected boolean supports(TypeKind typeKind) {
			switch (typeKind) {
			case LIST:
			case MAP:
			case SET:
			case UDT:
				return true;
			default:
				return false;
			}
		}
	}, 	FLATTEN {
		@Override
		protected boolean supports(TypeKind typeKind) {
			switch (typeKind) {
			case LIST:
			case UDT:
			case TUPLE:
			case VARIANT:
				return true;
			default:
				return false;
			}
		}
	}, 	UNWIND {
		@Override
		protected boolean supports(TypeKind typeKind) {
			switch (typeKind) {
			case LIST:
			case MAP:
			case SET:
				return true;
			default:
				return false;
			}
		}
	}, 	JSONIFY {
		@Override
		protected boolean supports(TypeKind typeKind) {
			return true;
		}
	},	RAWDATA {
		@Override
		protected boolean supports(TypeKind typeKind) {
			return true;
		}
	},	NATIVE {
		@Override
		protected boolean supports(TypeKind typeKind) {
			return false;
		}
	};

	/**
	 * Checks if this nesting mode supports the specified type
	 */
	protected abstract boolean supports(TypeKind typeKind);
}
