/*
 * Validates and saves cost driver records, and stamps audit details after an audit. A validator
 * checks each record in turn: the code format, code uniqueness, the allocation levels of a
 * compound formula (validateDiffAlloc), self-reference through nested formulas (validateNesting
 * and checkNest), and which switch combinations are allowed. checkNest records the offending
 * driver's name in the shared nestedDriverName field, which the validator reads straight after the
 * call. Inside the transaction, driver codes in each formula are rewritten to driver ids before
 * the record is stored. After an "audit" operation, the auditor and audit date are set and saved.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.utils.FormulaUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostDriverSaveOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(CostDriverSaveOpPlugin.class);
	// 四则运算符号集合
	private static final String OPERATOR = "+-*/()";
	// 成本中心
	private static final String COSTCENTER = "COSTCENTER";
	// 成本核算对象
	private static final String COSTOBJECT = "COSTOBJECT";
	// 物料分类
	private static final String MATERIALGROUP = "MATERIALGROUP";
	// 物料
	private static final String MATERIAL = "MATERIAL";
	// 数字
	private static final String DIGITAL = "DIGITAL";
	// 成本动因嵌套，返回的错误提示语的参数
	private String nestedDriverName;
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adding these keys makes the operation load these fields, so the validator and
		// transaction hooks can read them from the data entities.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("iscomplexcd");
		fieldKeys.add("isrelatedwork");
		fieldKeys.add("islinkresource");
		fieldKeys.add("allocclass");
		fieldKeys.add("formula");
		fieldKeys.add("number");
		fieldKeys.add("workactivity");
		// 审核人和审核日期
		fieldKeys.add("auditor");
		fieldKeys.add("auditdate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] costDrivers = this.getDataEntities();
				// Every check runs for every record, so a single record can collect several error
				// messages in one pass.
				for (ExtendedDataEntity dataEntity : costDrivers) {
					DynamicObject costDriver = dataEntity.getDataEntity();
					boolean isComplex = costDriver.getBoolean("iscomplexcd");
					// 验证编码不能以数字开头
                    if (CostDriverSaveOpPlugin.isStartingWithDigit(costDriver.getString("number"))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，成本动因编码不允许以数字开头，请修改编码。", "CostDriverSaveOpPlugin_17", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
                    }
					// 复合类型的成本动因公式为空
					if (isComplex && StringUtils.isEmpty(costDriver.getString("formula"))) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，“复合成本动因”开关已打开，请填写公式或关闭开关。", "CostDriverSaveOpPlugin_0", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
					}
					// 编号重复
					boolean exists = validateNumber(costDriver);
					if (exists) {
						this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，“编号”已存在，请修改。", "CostDriverSaveOpPlugin_1", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
					}
					if (isComplex) {
						// 校验公式中成本动因分配层级的组合
						int diffAllocCode = 0;
						try {
							diffAllocCode = validateDiffAlloc(costDriver);
						} catch (Exception e) {
							logger.error("validateDiffAlloc error,formula is {}", costDriver.getString("formula"), e);
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式格式不正确，请修改。", "CostDriverSaveOpPlugin_2", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
						}
						switch (diffAllocCode) {
						case 1:
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString(
											"%s失败，公式中存在不同分配层级的成本动因的加减，请修改。", "CostDriverSaveOpPlugin_3",
											"macc-cad-opplugin", new Object[0]), this.getOperationName()));
							break;
						case 2:
							this.addErrorMessage(dataEntity, String.format(ResManager
									.loadKDString("%s失败，公式中存在物料级成本动因与成本中心级成本动因的乘除，请修改。", "CostDriverSaveOpPlugin_4", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
							break;
						case 3:
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式格式不正确，请修改。", "CostDriverSaveOpPlugin_2", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
							break;
						case 4:
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式中存在非审核或禁用状态的成本动因，请修改。", "CostDriverSaveOpPlugin_5", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
							break;
						case 5:
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，公式运算结果层级非成本中心级或成本核算对象级，请修改。", "CostDriverSaveOpPlugin_6", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
							break;
						case 6:
							this.addErrorMessage(dataEntity, String.format(ResManager
									.loadKDString("%s失败，公式中存在物料分类级成本动因与成本中心级成本动因的乘除，请修改。", "CostDriverSaveOpPlugin_7", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
							break;
						default:
							break;
						}

						// 成本动因嵌套
						boolean isNest = validateNesting(costDriver);
						// nestedDriverName is an instance field set by checkNest, so it is read right
						// after the call for the same record.
						if (isNest) {
							this.addErrorMessage(dataEntity, String.format(ResManager
									.loadKDString("%1$s失败，公式与%2$s存在嵌套，请修改。", "CostDriverSaveOpPlugin_16", "macc-cad-opplugin", new Object[0]), this.getOperationName(), nestedDriverName));
						}
					}

					String allocClass = costDriver.getString("allocclass");
					boolean isRelatedWork = costDriver.getBoolean("isrelatedwork");
					boolean isLinkResource = costDriver.getBoolean("islinkresource");
					// 若动因类型为物料，勾选关联作业、关联资源、复合成本动因提示不能勾选
					// 若动因类型为成本核算对象，勾选关联作业提示不能勾选
					// 动因类型为物料分类，勾选关联作业、关联资源、复合成本动因提示不能勾选
					switch (allocClass) {
					case MATERIAL:
						if (isRelatedWork) {
							addErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("%s失败，物料层级的成本动因不能关联作业，请修改。",
											"CostDriverSaveOpPlugin_9", "macc-cad-opplugin", new Object[0]),
									this.getOperationName()));
						}
						if (isLinkResource) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，物料层级的成本动因不能关联资源，请修改。", "CostDriverSaveOpPlugin_10", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
						}
						if (isComplex) {
							addErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("%s失败，物料层级的成本动因不能勾选复合成本动因，请修改。",
											"CostDriverSaveOpPlugin_11", "macc-cad-opplugin", new Object[0]),
									this.getOperationName()));
						}
						break;
					case MATERIALGROUP:
						if (isRelatedWork) {
							this.addErrorMessage(dataEntity, String.format(
									ResManager.loadKDString("%s失败，物料分类层级的成本动因不能关联作业，请修改。",
											"CostDriverSaveOpPlugin_12", "macc-cad-opplugin", new Object[0]),
									this.getOperationName()));
						}
						if (isLinkResource) {
							this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s失败，物料分类层级的成本动因不能关联资源，请修改。", "CostDriverSaveOpPlugin_13", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
						}
						if (isComplex) {
							this.addErrorMessage(dataEntity, String.format(ResManager
									.loadKDString("%s失败，物料层级的成本动因不能勾选复合成本动因，请修改。", "CostDriverSaveOpPlugin_11", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
						}
						break;
					case COSTOBJECT:
						if (isRelatedWork) {
							this.addErrorMessage(dataEntity, String.format(ResManager
									.loadKDString("%s失败，成本核算对象层级的成本动因不能关联作业，请修改。", "CostDriverSaveOpPlugin_14", "macc-cad-opplugin", new Object[0]), this.getOperationName()));
						}
						break;
					default:
						break;
					}
					// 关联作业、关联资源、复合成本动因这三个开关互斥，只能单独打开
					int openNum = 0;
					if (isRelatedWork) {
						openNum++;
					}
					if (isLinkResource) {
						openNum++;
					}
					if (isComplex) {
						openNum++;
					}
					if (openNum > 1) {
						this.addErrorMessage(dataEntity, String.format(
								ResManager.loadKDString("%s失败，关联作业、关联资源、复合成本动因三个开关互斥，不能同时打开多个，请修改。",
										"CostDriverSaveOpPlugin_15", "macc-cad-opplugin", new Object[0]),
								this.getOperationName()));
					}
				}
			}
		});
		// 工作活动唯一性校验
		e.getValidators().add(new CostDriverWorkActUniqueValidator());
	}
	
	/** 从公式中获取编号，转换为fid入库
	 * @param e
	 */
	@Override  
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {  
		DynamicObject[] dataEntities = e.getDataEntities();  
        // Runs inside the transaction, so formulas are stored with ids in place of driver codes.
        // validateNesting repeats the same conversion on its own copy of the formula.
        for (DynamicObject data : dataEntities) {  
        	String formula = data.getString("formula");  
	        if(StringUtils.isNotEmpty(formula)) {
	        	formula = changeFormulaNumberToFid(formula);
	        	data.set("formula", formula);
	        }
        }  
    }

	/** 公式中编号转换为fid保存
	 * @param formula
	 * @return
	 */
	private String changeFormulaNumberToFid(String formula) {
		// The variable names that FormulaEngine extracts from the formula are looked up as driver
		// codes in a single query.
		List<String> numbers = getNumbers(formula);
		QFilter numberFilter = new QFilter("number", "in", numbers);
		// 此处（cad_costdriver）是成本动因的名字
		DynamicObjectCollection costDriverCollection = QueryServiceHelper.query("cad_costdriver", "id,number", new QFilter[] { numberFilter });
		Map<String, String> driverNumFidMap = new HashMap<>();
		for(DynamicObject driver : costDriverCollection) {
			driverNumFidMap.put(driver.getString("number"), driver.getString("id"));
		}
		
		for(String number : numbers) {
			// Only whole codes are replaced; a code with no matching driver stays as written.
			formula = formula.replaceAll("(?<![\\w.])" + Pattern.quote(number) + "(?![\\w.])", driverNumFidMap.getOrDefault(number, number));
		}
		return formula;
	}
	
	/** 将终审人保存为当前用户
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only the "audit" operation key triggers the stamping. Both auditor and auditor_id get
		// the current user, and a separate save call then writes these values.
		if ("audit".equals(e.getOperationKey())) {
			for (DynamicObject data : dataEntities) {
				data.set("auditor", RequestContext.get().getUserId());
				data.set("auditor_id", RequestContext.get().getUserId());
				data.set("auditdate", TimeServiceHelper.now());
			}
			SaveServiceHelper.save(dataEntities);
		}
	}

	/** 验证分配公式的合法性
	 * @param costDriver
	 * @return
	 */
	private int validateDiffAlloc(DynamicObject costDriver) {
		String formula = costDriver.getString("formula");
		if (StringUtils.isNotEmpty(formula)) {
			// FormulaUtil.analyticFormula returns a token list in postfix order. Operands push
			// their allocation level onto the stack, and each operator pops two levels and pushes
			// the combined level. Example: "A 2 * B +" with A at cost-center level gives
			// COSTCENTER * DIGITAL → COSTCENTER; then + with B at cost-object level returns 1.
			List<String> suffixList = FormulaUtil.analyticFormula(formula);
			if (!CadEmptyUtils.isEmpty(suffixList)) {
				logger.info("suffixList is:{}", suffixList.toString());
				Stack<String> opStack = new Stack<>();
				String opResult = "";
				while(suffixList.size() > 0) {
					String number = suffixList.remove(0);
					if(!(OPERATOR.indexOf(number) >= 0)) {
						//是操作数
						QFilter qFilter = new QFilter("number", "=", number);
						// 成本动因表，此处的（cad_costdriver） 是成本动因的名字
						DynamicObject subCostDriver = QueryServiceHelper.queryOne("cad_costdriver", "allocclass,status,enable", new QFilter[] { qFilter });
						boolean isDigital = false;
						// An operand is resolved first as a driver code, then as a driver id if it
						// is all digits, and otherwise as a numeric constant. A token that matches
						// none of these returns 3. A digit string too long for a long throws
						// instead, which the validator reports as a format error.
						if(subCostDriver == null) {
							//判断是否整数
							boolean isInteger = isInteger(number);
							if(isInteger) {
								long id = Long.parseLong(number);
								qFilter = new QFilter("id", "=", id);
								subCostDriver = QueryServiceHelper.queryOne("cad_costdriver", "allocclass,status,enable", new QFilter[] { qFilter });
							}
							if(subCostDriver == null) {
								if (!isNumeric(number)) {
									return 3;
								}
								isDigital = true;
							}
						}
						if(isDigital) {
							opStack.push(DIGITAL);
							continue;
						}
						// A referenced driver must have status "C" and enable "1", otherwise the
						// method returns 4.
						if(!subCostDriver.getString("status").equals("C") || 
								!subCostDriver.getString("enable").equals("1")) {
							return 4;
						}
						opStack.push(subCostDriver.getString("allocclass"));
						continue;
					}
					// Popping from an empty stack throws EmptyStackException, for example on "A
					// +". The validator catches it and reports a format error.
					String firstType = opStack.pop();
					String secondType = opStack.pop();
					//表示操作符
					switch(number) {
					case "+":
					case "-":
						//只要有一个不相等，则只能是错误的
						if (!firstType.equals(secondType)) {
							return 1;
						}
						opResult = firstType;
						break;
					case "*":
					case "/":
						//相等
						if (firstType.equals(secondType)) {
							opResult = firstType;
							break;
						}
						//成本中心和物料
						if((firstType.equals(COSTCENTER) && secondType.equals(MATERIAL)) ||
								(firstType.equals(MATERIAL) && secondType.equals(COSTCENTER))) {
							return 2;
						}
						//成本中心和物料分类
						if((firstType.equals(COSTCENTER) && secondType.equals(MATERIALGROUP)) ||
								(firstType.equals(MATERIALGROUP) && secondType.equals(COSTCENTER))) {
							return 6;
						}
						//第一个为数字
						if(firstType.equals(DIGITAL)) {
							opResult = secondType;
							break;
						}
						//第二个为数字
						if(secondType.equals(DIGITAL)) {
							opResult = firstType;
							break;
						}
						//其他组合，结果为成本核算对象
						opResult = COSTOBJECT;
						break;
					}
					opStack.push(opResult);
				}
				
				//遍历完成后
				// The level left on the stack is the result, also for a formula of one operand.
				opResult = opStack.pop();
				// Only a cost-center or cost-object result is accepted. A formula of only
				// constants ends as DIGITAL and returns 5, and so does a single material-level
				// driver.
				if(!(opResult.equals(COSTCENTER) || opResult.equals(COSTOBJECT))) {
					return 5;
				}
			}
		}
		return 0;
	}
	
	public static boolean isStartingWithDigit(String number) {
        // Matches the whole string when its first character is a digit: "1A" is true, "A1" is
        // false and an empty string is false.
        return number.matches("^\\d.*");
    }

	/** 是否是整数
	 * @param str
	 * @return
	 */
	public static boolean isInteger(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
        // Together with the blank check above, this accepts one or more digits only: "123" passes,
        // "-1" and "1.0" do not.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
	}
	
	/** 是否是浮点型
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
        // Accepts an optional minus sign, digits, an optional dot and further digits: "3", "-2.5"
        // and "4." pass, while ".5" does not.
        Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
        return pattern.matcher(str).matches();
	}

	/** 判断公式中是否存在嵌套
	 * @param costDriver
	 * @return
	 */
	private boolean validateNesting(DynamicObject costDriver) {
		String formula = costDriver.getString("formula");
		Long costDriverId = costDriver.getLong("id");
		// Nesting is checked on ids. Every driver code in the formula is converted first; ids and
		// constants stay as written.
		if(!StringUtils.isEmpty(formula)) {
			//转换fid
			formula = changeFormulaNumberToFid(formula);
		}
		// The record's own id is what checkNest looks for inside the formulas it reaches.
		return checkNest(formula, costDriverId);
	}

	/** 判断是否存在嵌套
	 * @param formula
	 * @param costDriverId
	 * @return
	 */
	public boolean checkNest(String formula, long costDriverId) {
		if(StringUtils.isNotEmpty(formula)) {
			// Every digit run is treated as a candidate id, so constants are included too. They
			// only matter if they happen to equal a compound driver's id.
			List<Object> costDriverIds = getCostDriverIds(formula);
			QFilter qFilter = new QFilter("id", "in", costDriverIds);
			qFilter.and(new QFilter("iscomplexcd", "=", Boolean.TRUE));
			// Only compound drivers are expanded further, newest first. That order decides which
			// driver's name is reported when several of them reference this record.
			DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id,formula,name", qFilter.toArray(),"createtime desc");
			for(DynamicObject costDriver :costDrivers) {
				String subFormula = costDriver.getString("formula");
				String id = costDriver.getString("id");
				List<Object> costDriverIdList = getCostDriverIds(subFormula);
				// This is a direct hit: the referenced driver's formula contains this record's id,
				// so the chain leads back to the record being saved.
				if (costDriverIdList.contains(costDriverId)) {
					this.nestedDriverName = costDriver.getString("name");
					return true;
				}
				// The sub-formula is substituted for its id, and the recursion then checks the
				// drivers that the sub-formula references, one level deeper on each call.
				formula = formula.replaceAll(id, subFormula);
				if (checkNest(formula, costDriverId)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** 获取公式中的编号
	 * @param formula
	 * @return
	 */
	private List<String> getNumbers(String formula) {
		List<String> list = new ArrayList<>();
		if (!StringUtils.isEmpty(formula)) {
			// Returns the extracted names as a fixed-size list. An empty formula gives an empty,
			// modifiable list instead.
			String[] numbers = FormulaEngine.extractVariables(formula);
			return Arrays.asList(numbers);
		}
		return list;
	}
	
	/** 获取公式的成本动因id
	 * @param formula
	 * @return
	 */
	private static List<Object> getCostDriverIds(String formula) {
		// Whitespace is removed and the text is split on every non-digit character. For example,
		// "1001 * 2+(1002)" gives [1001, 2, 1002]. Empty pieces produced by adjacent symbols are
		// skipped.
		String formulaString = formula.replaceAll("\\s*", "");
		List<Object> costDriverIds = new ArrayList<>();
		if (StringUtils.isNotEmpty(formulaString)) {
			String[] formulaArr = formulaString.split("\\D");
			if (formulaArr != null) {
				for (String id : formulaArr) {
					if (StringUtils.isNotBlank(id)) {
						costDriverIds.add(Long.valueOf(id));
					}
				}
			}
		}
		return costDriverIds;
	}
	
	
	/** 验证编号的唯一性
	 * @param costDriver
	 * @return
	 */
	private boolean validateNumber(DynamicObject costDriver) {
		String number = costDriver.getString("number");
		Object pkValue = costDriver.getPkValue();
		// The search matches records with the same code but a different id, so only a second
		// record with this code counts as a duplicate.
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter idFilter = new QFilter("id", "!=", pkValue);
		return QueryServiceHelper.exists("cad_costdriver", new QFilter[] { numberFilter, idFilter });
	}
}
