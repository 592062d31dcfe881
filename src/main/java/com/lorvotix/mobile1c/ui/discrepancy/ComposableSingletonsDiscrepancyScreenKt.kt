package com.lorvotix.mobile1c.ui.discrepancy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable lambdas shared by the discrepancy screen.
object `ComposableSingletons$DiscrepancyScreenKt` {
   internal val lambda_1: @Composable () -> Unit = {
      Text("⚠️ Расхождения")
   }

   /**
    * The AutoMirrored icon flips in right-to-left layouts, so back keeps pointing toward the start
    * edge.
    */
   internal val lambda_2: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
   }

   /**
    * The RowScope receiver matches the content slot type of Material3 buttons, so this and the
    * next lambda can be passed there directly.
    */
   internal val lambda_3: @Composable RowScope.() -> Unit = {
      Text("Записать в 1С")
   }

   internal val lambda_4: @Composable RowScope.() -> Unit = {
      Text("Отмена")
   }

   internal val lambda_5: @Composable () -> Unit = {
      Text("Решение ответственного")
   }

   internal val lambda_6: @Composable () -> Unit = {
      Text("ID/артикул товара-замены")
   }

   internal val lambda_7: @Composable () -> Unit = {
      Text("Комментарий решения")
   }
}
