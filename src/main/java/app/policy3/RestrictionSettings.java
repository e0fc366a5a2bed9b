package app.policy3;

/**
 * Device restriction capabilities through which restriction policies are applied.
 */
public interface RestrictionSettings {
	                                  
		/**
		 * The object returned by RestrictionPolicyProvider.getInstance() is passed as this type to
		 * RestrictionPolicyMap.setPolicyValue. That call's result is stored as a policy's
		 * policyResult, so a false result leaves the policy counted as pending.
		 */
		public boolean hasRestrictionForKey(String key);
		              
		/**
		 * Setters take the wanted state and return a boolean. The isRestriction methods only query
		 * and have no matching setter here.
		 */
		public boolean setRestriction01(boolean value);

		public boolean setRestriction02(boolean value);

		public boolean isRestriction03();

		public boolean isRestriction04();

		public boolean isRestriction05();

		public boolean setRestriction06(boolean value);

		public boolean setRestriction07(boolean value);

		public boolean isRestriction08();

		public boolean setRestriction09(boolean value);

		public boolean setRestriction10(boolean value);

		public boolean isRestriction11();

		public boolean isRestriction12();

		public boolean setRestriction13(boolean value);

		public boolean setRestriction14(boolean value);

		public boolean setRestriction15(boolean value);

		public boolean setRestriction16(boolean value);

		public boolean setRestriction17(boolean value);

		public boolean isRestriction18();

		public boolean isRestriction19();

		public boolean setRestriction20(boolean value);

		public boolean isRestriction21();

		public boolean setRestriction22(boolean value);

		public boolean setRestriction23(boolean value);

		public boolean setRestriction24(boolean value);

		public boolean setRestriction25(boolean value);

		public boolean setRestriction26(boolean value);

		public boolean isRestriction27();

		public boolean setRestriction28(boolean value);

		public boolean setRestriction29(boolean value);

		public boolean isRestriction30();

		public boolean setRestriction31(boolean value);

		public boolean setRestriction32(boolean value);

		public boolean setRestriction33(boolean value);

		public boolean setRestriction34(boolean value);

		public boolean setRestriction35(boolean value);

		public boolean setRestriction36(boolean value);

		public boolean isRestriction37();

		public boolean setRestriction38(boolean value);

		public boolean setRestriction39(boolean value);

		public boolean isRestriction40();

		public boolean setRestriction41(boolean value);

		public boolean setRestriction42(boolean value);

		public boolean setRestriction43(boolean value);

		public boolean setRestriction44(boolean value);

		public boolean isRestriction45();

		public boolean isRestriction46();

		public boolean isRestriction47();

		public boolean setRestriction48(boolean value);

		public boolean setRestriction49(boolean value);

		public boolean setRestriction50(boolean value);

		public boolean isRestriction51();

		public boolean setRestriction52(boolean value);

		public boolean isRestriction53();

		public boolean setRestriction54(boolean value);

		public boolean isRestriction55();

		public boolean isRestriction56();

		public boolean isRestriction57();

		public boolean setRestriction58(boolean value);

		public boolean setRestriction59(boolean value);

		public boolean isRestriction60();

		public boolean setRestriction61(boolean value);

		public boolean isRestriction62();

		public boolean isRestriction63();
		
		public boolean setRestriction64(boolean value);

		public boolean isRestriction65();

		public boolean setRestriction66(boolean value);

		public boolean isRestriction67();
		
		public boolean setRestriction68(boolean value);

		public boolean setRestriction69(boolean value);

		public boolean isRestriction70();

		public boolean setRestriction71(boolean value);

		public boolean isRestriction72();

		public boolean isRestriction73();

		public boolean isRestriction74();

		public boolean setRestriction75(boolean value);

		public boolean isRestriction76();

		public boolean isRestriction77();

		public boolean setRestriction78(boolean value);

		public boolean setRestriction79(boolean value);

		public boolean isRestriction80();

		public boolean setRestriction81(boolean value);

		public boolean setRestriction82(boolean value);

		public boolean isRestriction83();

		public boolean setRestriction84(boolean value);

		public boolean setRestriction85(boolean value);

		public boolean setRestriction86(boolean value);

		public boolean isRestriction87();

		public boolean setRestriction88(boolean value);

		public boolean isRestriction89();

		public boolean setRestriction90(boolean value);

		public boolean isRestriction91();

		/**
		 * Numbering skips 92, and from here setters name their parameter enabled rather than
		 * value. Parameter names do not affect callers.
		 */
		public boolean setRestriction93(boolean enabled);

		public boolean setRestriction94(boolean enabled);

		public boolean setRestriction95(boolean enabled);

		public boolean isRestriction96();

		public boolean setRestriction97(boolean enabled);

		public boolean setRestriction98(boolean enabled);
	}
