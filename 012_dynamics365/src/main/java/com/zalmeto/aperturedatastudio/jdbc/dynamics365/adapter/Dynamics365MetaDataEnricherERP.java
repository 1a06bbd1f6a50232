/*
 * Adjusts OData metadata for entity sets and their properties through two hooks. enrichMetaObject
 * marks an entity set as unsupported when its name is on a fixed exclusion list, and as dual-write
 * when its name is in a fixed name set. enrichMetaField sets pattern 0 on a property when its name
 * is listed for its owning entity set in a static map. Every lookup is an exact, case-sensitive
 * string match against tables built once in static initializers. Those initializers run in textual
 * order, so each list must be declared before the block that reads it. Neither hook reads the
 * session argument or keeps state between calls.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.MetaDataEnricher;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dynamics365MetaDataEnricherERP implements MetaDataEnricher {

	/**
	 * Entity sets named here are reported unsupported, and every other name is supported.
	 * List.contains compares with equals, so a name must match exactly, including case.
	 */
	private static final List<String> excludedEntities = Arrays.asList(
		"ADARequirementReports",
		"RetailCatalogInternalOrganizationProductAttributeValues",
		"RetailInternalOrganizationProductAttributeValues"
	);

	/**
	 * Filled once from dualWriteEntityNames in the static block below, which gives hash lookups
	 * instead of a linear scan of the list.
	 */
	private static final Set<String> dualWriteEntities = new HashSet<>();

	private static final List<String> dualWriteEntityNames = Arrays.asList(
		"BasePriceVersions",
		"CatchWeightItemHandlingPolicies",
		"CatchWeightItemHandlingPoliciesV2",
		"CatchWeightTags",
		"CustomerPricingAttributeGroups",
		"CustomerPricingAttributeLinks",
		"DualWriteCustomerActivitiesV2",
		"DualWritePurchaseOrderActivitiesV2",
		"DualWriteSalesOrderActivitiesV2",
		"DualWriteSmmActivities",
		"DualWriteVendorActivitiesV2",
		"GupPriceMarginComponentCodes",
		"GupPriceMarginComponentSetups",
		"ItemBasePriceActives",
		"ItemBasePricePending",
		"ItemHazardousMaterialsDetailsV2",
		"ItemHazardousMaterialsV2",
		"LeasePaymentAmountBreakdownImports",
		"LeasePaymentAmountBreakdowns",
		"LeasePaymentAmountTypes",
		"MarginComponentPriceAdjustmentLines",
		"MarginComponentPriceAdjustments",
		"PriceComponentCodeCombinations",
		"PriceComponentCodes",
		"PriceTermJournalTables",
		"PriceTermJournalTrans",
		"PriceTermTables",
		"PricingAttributeGroups",
		"PricingAttributeLinks",
		"ProductPricingAttributeGroups",
		"ProductPricingAttributeLinks",
		"PublishedRequestForQuotationAmendments",
		"PublishedRequestForQuotationAndReplyLines",
		"PublishedRequestForQuotationDeliveryPaymentTerms",
		"PublishedRequestForQuotationHeaderDocumentAttachments",
		"PublishedRequestForQuotationHeaders",
		"PublishedRequestForQuotationLines",
		"PublishedRequestForQuotationReplyLineSummaries",
		"ReceivedProductReleaseLinesV2",
		"RetailChannelPriceGroups",
		"RevRecRevRecDeferredLines",
		"RevRecRevRecRevenueSchedules",
		"RevRecRevenuePrices",
		"SmbAccountExportResultLines",
		"SmbAccountExportResults",
		"TsTimesheetLines",
		"VendPriceAdmTables",
		"VendPriceAdmTrans"
	);

	static {
		// This block must stay below the dualWriteEntityNames declaration. Static initializers run
		// top to bottom, so an earlier position would read a null list and fail class
		// initialization.
		dualWriteEntities.addAll(dualWriteEntityNames);
	}

	/**
	 * Both flags are set on every call, so any earlier values on the set are overwritten. Example:
	 * "ADARequirementReports" gets supported false and dualWrite false, "TsTimesheetLines" gets
	 * supported true and dualWrite true, and an unlisted name gets supported true and dualWrite
	 * false.
	 */
	@Override
	public void enrichMetaObject(ODataSession odataSession, ODataMetadataSet metadataSet) {
		String metaSetName = metadataSet.getName();
		metadataSet.setSupported(!excludedEntities.contains(metaSetName));
		metadataSet.setDualWrite(dualWriteEntities.contains(metaSetName));
	}

	/**
	 * Maps an entity set name to the property names that enrichMetaField sets to pattern 0. An
	 * entity absent from the map leaves all of its properties unchanged. The map is filled in the
	 * static block below, before INSTANCE is created.
	 */
	static Map<String, List<String>> amountFieldsByEntity = new HashMap<>();

	/**
	 * These names are shared by several entities in the map below, so each spelling is kept in one
	 * constant.
	 */
	private static final String totalDiscountAmountField = "TotalDiscountAmount";
	private static final String lineTotalTaxAmountField = "LineTotalTaxAmount";
	private static final String transactionTaxAmountField = "TransactionTaxAmount";
	private static final String transactionAmountField = "TransactionAmount";
	private static final String transactionAmountInclTaxField = "TransactionAmountInclTax";

	/**
	 * Assigned as the last step of the following static block, so the map is fully populated by
	 * the time this field holds an object.
	 */
	public static final Dynamics365MetaDataEnricherERP INSTANCE;

	static {
		amountFieldsByEntity.put("BudgetPlansActivity", Arrays.asList("AccountingCurrencyAmount", "AnalysisCurrencyAmount",
				"AccountingCurrencyRevenueAmount", "TransactionCurrencyRevenueAmount",
				"AccountingCurrencyExpenseAmount", "ReportingCurrencyAmount", "TransactionCurrencyAmount",
				"TransactionCurrencyExpenseAmount", "Quantity"));
		// The invoice header entities list only TotalDiscountAmount, while their line entities
		// list only LineTotalTaxAmount. The same field name can therefore match on one entity and
		// be ignored on another.
		amountFieldsByEntity.put("SalesInvoiceJournalHeaders", Arrays.asList(totalDiscountAmountField));
		amountFieldsByEntity.put("RetailTransInvoicedMeta", Arrays.asList("InvoicedAmount", "InvoicedTaxAmount", "NumOfGoods",
				"NumOfItemLines", "COGS"));
		amountFieldsByEntity.put("SalesInvoiceLines", Arrays.asList(lineTotalTaxAmountField));
		amountFieldsByEntity.put("SalesInvoiceV2Lines", Arrays.asList(lineTotalTaxAmountField));
		amountFieldsByEntity.put("RetailTransDetailsMeta", Arrays.asList(transactionTaxAmountField, transactionAmountField, transactionAmountInclTaxField));
		amountFieldsByEntity.put("RetailTransPriceOverridesMeta", Arrays.asList("PriceOverridesAmount"));
		amountFieldsByEntity.put("GeneralLedgerActivities", Arrays.asList("TotalRevenue", "AccountsPayable", "QuickRatioAssets",
				"AccountingCurrencyAmount", "CurrentRatioAssets", "Liabilities", "ReturnOnTotalAssetsExpenses",
				"SalesReturnAndDiscounts", "AccountsReceivable", "AnalysisCurrencyAmount", "Cash", "TotalAssets",
				"Equity", "CurrentLiabilities", "OperatingExpenses", "ProfitMarginTaxes", "ReportingCurrencyAmount",
				"Sales", "SalesPlusReturnsAndDiscounts", "CostOfGoodsSold", "AdditionalEarnings", "Expenses", "Income"));
		amountFieldsByEntity.put("ExternallyMaintainedCustomerSalesInvoiceLines", Arrays.asList(lineTotalTaxAmountField));
		amountFieldsByEntity.put("RetailTransPaymentMeta", Arrays.asList("NumOfGoods", "PaymentAmount", transactionTaxAmountField,
				transactionAmountField, transactionAmountInclTaxField));
		amountFieldsByEntity.put("SalesInvoiceHeadersV2", Arrays.asList(totalDiscountAmountField));
		amountFieldsByEntity.put("PurchaseOrderConfirmationLines", Arrays.asList("TotalLineSalesTaxAmount"));
		amountFieldsByEntity.put("SalesInvoiceHeaders", Arrays.asList(totalDiscountAmountField));
		amountFieldsByEntity.put("BudgetActivities", Arrays.asList("TotalRevenue", "AccountsPayable", "QuickRatioAssets",
				"BudgetAccountingCurrencyAmount", "CurrentRatioAssets", "Liabilities", "ReturnOnTotalAssetsExpenses",
				"SalesReturnAndDiscounts", "AccountsReceivable", "Cash", "TotalAssets", "Equity",
				"BudgetAnalysisCurrencyAmount", "CurrentLiabilities", "OperatingExpenses", "ProfitMarginTaxes", "Sales",
				"SalesPlusReturnsAndDiscounts", "CostOfGoodsSold", "AdditionalEarnings", "Expenses", "Income"));
		amountFieldsByEntity.put("RetailTransVoidedMeta", Arrays.asList(transactionTaxAmountField, transactionAmountField, transactionAmountInclTaxField));
		amountFieldsByEntity.put("PSAForecasts", Arrays.asList("PLaccruedRevenueProduction", "LaborInvoicedRevenue", "WIPInvoicedOnAccount",
				"totalConsumption", "OnAccPrePayment", "LaborInvoicedQty", "ConsumedLaborCost",
				"ExpenseInvoicedRevenue", "WIPSalesValue", "WIPProduction", "GrossWIP",
				"PLMaterialCostWithoutNeverLedger", "OnAccBegBal", "FeeInvoicedRevenue", "WIPTotalCost",
				"PLaccruedRevenueProfit", "PLInvoicedRevenueOnAccount", "totalInvoicedRevenue",
				"MaterialInvoicedRevenue", "ConsumedMaterialCost", "ConsumedLaborCostWithoutNoNeverLedger",
				"PLaccruedRevenueSalesValue", "OnAccTotal", "PLLaborQty", "WIPExpenseCost", "PLLaborCost",
				"PLaccruedRevenueSubscription", "ConsumedLaborQtyWithoutNoNeverLedger", "PLAccruedRevenueOnAcc",
				"PLLaborCostWithoutNoNeverLedger", "NetWIP", "PLMaterialCost", "ConsumedMaterialCostWithoutNeverLedger",
				"PLInvoicedRevenue", "WIPMaterialCost", "PLTotalAccruedRevenue", "PLLaborQtyWithoutNoNeverLedger",
				"ConsumedExpenseCost", "WIPLaborCost", "PLExpenseCost", "ConsumedLaborQty", "WIPCostAccruedLoss",
				"OnAccMilestone", "PLTotalCost", "PLCostAccruedLoss", "PayrollAllocation", "WIPProfit",
				"WIPSubscription", "WIPSalesTotal", "OnAccDeduction"));
		amountFieldsByEntity.put("PSAActuals", Arrays.asList("PLAccruedRevenueSalesValue", "LaborInvoicedRevenue", "WIPInvoicedOnAccount",
				"totalConsumption", "OnAccPrePayment", "LaborInvoicedQty", "ConsumedLaborCost",
				"ExpenseInvoicedRevenue", "WIPSalesValue", "WIPProduction", "GrossWIP",
				"PLMaterialCostWithoutNeverLedger", "OnAccBegBal", "FeeInvoicedRevenue", "WIPTotalCost",
				"PLAccruedRevenueSalesValueFee", "PLInvoicedRevenueOnAccount", "totalInvoicedRevenue",
				"PLAccruedRevenueProfit", "PLAccruedRevenueSalesValueMaterial", "PLAccruedRevenueSalesValueExpense",
				"MaterialInvoicedRevenue", "ConsumedMaterialCost", "ConsumedLaborCostWithoutNoNeverLedger",
				"PLAccruedRevenueSalesValueLabor", "OnAccTotal", "PLLaborQty", "WIPExpenseCost", "PLLaborCost",
				"ConsumedLaborQtyWithoutNoNeverLedger", "PLAccruedRevenueOnAcc", "NetWIP",
				"PLLaborCostWithoutNoNeverLedger", "PLMaterialCost", "ConsumedMaterialCostWithoutNeverLedger",
				"PLInvoicedRevenue", "WIPMaterialCost", "PLTotalAccruedRevenue", "PLLaborQtyWithoutNoNeverLedger",
				"PLAccruedRevenueProduction", "ConsumedExpenseCost", "WIPLaborCost", "PLExpenseCost",
				"ConsumedLaborQty", "WIPCostAccruedLoss", "OnAccMilestone", "PLTotalCost", "PLCostAccruedLoss",
				"PayrollAllocation", "PLAccruedRevenueSubscription", "WIPProfit", "WIPSubscription", "OnAccDeduction",
				"WIPSalesTotal"));
		amountFieldsByEntity.put("RetailTransDiscountedMeta", Arrays.asList("DiscountAmount"));
		amountFieldsByEntity.put("ExternallyMaintainedCustomerSalesInvoiceHeaders", Arrays.asList(totalDiscountAmountField));
		amountFieldsByEntity.put("RetailDevices", Arrays.asList("Description"));
		INSTANCE = new Dynamics365MetaDataEnricherERP();
	}
	
	/**
	 * Looks up the list for the property's owning set by the set's name and sets pattern 0 only
	 * when the property name matches exactly; otherwise the pattern is left as it was. Example:
	 * "LineTotalTaxAmount" on "SalesInvoiceLines" is set to 0, but the same name on
	 * "SalesInvoiceHeaders" is not, because that entry lists only TotalDiscountAmount.
	 */
	@Override
	public void enrichMetaField(ODataSession odataSession, PxoDataProperty pxoDataProperty) {

		// fields listed above for the owning entity are set to pattern 0

		List<String> amountFieldNames = amountFieldsByEntity.get(pxoDataProperty.getMetadataSet().getName());
		// The null check covers entity sets with no entry in the map, for which get returns null.
		if (null != amountFieldNames && amountFieldNames.contains(pxoDataProperty.getName())) {
			pxoDataProperty.setPattern(0);
		}
	}

}
