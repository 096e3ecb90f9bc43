/*
 * Converts an infix arithmetic formula into a postfix token list in one left-to-right pass.
 * Operands go straight to the output, while operators and "(" wait on a stack. A pending operator
 * is moved to the output when a later operator has equal or lower priority, when a ")" closes its
 * group, or at the end of the input. The expectOperand flag alternates between operand and
 * operator positions. It decides when a minus sign belongs to a numeric constant, and it rejects
 * malformed input.
 */
package kd.macc.cad.algox.utils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.ArrayDeque;
import java.util.List;

/**
 * 公式解析工具
 */
public class FormulaUtil {

    /**
     * Only these four characters are accepted in operator position; any other character there
     * throws.
     */
    private static final String OPERATORS = "+-*/";

    /**
     * 将四则运算公式解析为后缀表达式(逆波兰式)的记号列表，如 "A*(B+2)" 得到 [A, B, 2, +, *]。
     * 操作数为成本动因编码、成本动因id或数值常量(可带负号，如 -1.5)；运算符为 + - * /，括号在结果中已消解。
     * 空公式得到空列表；格式不正确的公式(括号不配对、运算符或操作数缺失、非法字符)抛出 IllegalArgumentException。
     * 返回的列表可修改。
     */
    public static List<String> analyticFormula(String formula) {
        List<String> suffixList = new ArrayList<>();
        if (formula == null || formula.trim().isEmpty()) {
            return suffixList;
        }
        // Holds pending operators and "(" markers; whatever is left at the end is flushed in pop
        // order.
        Deque<String> opStack = new ArrayDeque<>();
        // true: 下一个记号应为操作数或左括号
        boolean expectOperand = true;
        int i = 0;
        int len = formula.length();
        while (i < len) {
            char c = formula.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (expectOperand) {
                if (c == '(') {
                    opStack.push("(");
                    i++;
                    continue;
                }
                // 操作数：负号只在操作数位置、且紧跟数字时作为常量的一部分
                int start = i;
                // A minus in operand position followed by a digit starts a constant: "2*-3" gives
                // [2, -3, *], while "2*-x" throws because '-' is not an operand character.
                if (c == '-' && i + 1 < len && Character.isDigit(formula.charAt(i + 1))) {
                    i++;
                }
                while (i < len && isOperandChar(formula.charAt(i))) {
                    i++;
                }
                if (i == start || (i == start + 1 && formula.charAt(start) == '-')) {
                    throw new IllegalArgumentException("formula error at " + start + ": " + formula);
                }
                suffixList.add(formula.substring(start, i));
                expectOperand = false;
                continue;
            }
            // In operator position, ")" pops operators until the matching "(", which is then
            // discarded; an empty stack means there is no "(" to match.
            if (c == ')') {
                while (!opStack.isEmpty() && !"(".equals(opStack.peek())) {
                    suffixList.add(opStack.pop());
                }
                if (opStack.isEmpty()) {
                    throw new IllegalArgumentException("unbalanced ')' at " + i + ": " + formula);
                }
                opStack.pop();
                i++;
                continue;
            }
            if (OPERATORS.indexOf(c) < 0) {
                throw new IllegalArgumentException("formula error at " + i + ": " + formula);
            }
            String op = String.valueOf(c);
            // Popping equal priority as well makes operators left-associative: "A-B-C" gives [A,
            // B, -, C, -], not [A, B, C, -, -].
            while (!opStack.isEmpty() && !"(".equals(opStack.peek()) && priority(opStack.peek()) >= priority(op)) {
                suffixList.add(opStack.pop());
            }
            opStack.push(op);
            expectOperand = true;
            i++;
        }
        // A formula ending in an operator or an open "(" stops here, e.g. "A+" or "(".
        if (expectOperand) {
            throw new IllegalArgumentException("formula ends without an operand: " + formula);
        }
        while (!opStack.isEmpty()) {
            String op = opStack.pop();
            // A "(" still on the stack never met its ")".
            if ("(".equals(op)) {
                throw new IllegalArgumentException("unbalanced '(': " + formula);
            }
            suffixList.add(op);
        }
        return suffixList;
    }

    private static boolean isOperandChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /**
     * * and / rank 2, + and - rank 1; only these four operators ever reach this method.
     */
    private static int priority(String op) {
        return "*".equals(op) || "/".equals(op) ? 2 : 1;
    }
}
