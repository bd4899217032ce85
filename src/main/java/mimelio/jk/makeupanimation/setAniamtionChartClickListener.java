package mimelio.jk.makeupanimation;

import java.util.HashMap;

public interface setAniamtionChartClickListener {
	/**
	 * 当item被点击时的回调
	 * 
	 * @param index
	 *            item的索引
	 * @param clickItemData
	 *            被点击的数据
	 */
	public void onAnimationChartClick(int index, HashMap<String, Float> clickItemData);

	/**
	 * 绘制时调用，用于动画完毕后添加布局元素等操作
	 */
	public void onDrawFinished();

}
