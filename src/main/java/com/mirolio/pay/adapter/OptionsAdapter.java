package com.mirolio.pay.adapter;

/**
 * 下拉选项的适配器。只被声明为字段，从未创建或调用，所以没有成员。
 */
public class OptionsAdapter {
}
