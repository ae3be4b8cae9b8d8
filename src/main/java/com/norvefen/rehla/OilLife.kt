package com.norvefen.rehla

/** عمر زيت محرّك أو علبة تروس: المتبقي حالياً للتغيير. */
data class OilLife(
    val kmRemaining: Int,    // المتبقي بالكيلومترات
    val daysRemaining: Int,  // المتبقي بالأيام
    val percent: Int,        // النسبة المتبقية للتنبيه/العرض
    val overdue: Boolean,    // تأخر عن المدة أيّاً كان الأول
    val warn: Boolean         // وصل لحدّ التنبيه لكن لم يتأخر بعد
)
