/*
 * Empty abstract base that configured check-item plugin classes extend.
 */
package kd.macc.cad.common.check;

/**
 * 单项计算检查动作基类：检查项(检查方式A)配置的插件类须继承本类，并提供公共无参构造方法。
 */
public abstract class AbstractSingleCalcCheckAction {

    public AbstractSingleCalcCheckAction() {
    }
}
