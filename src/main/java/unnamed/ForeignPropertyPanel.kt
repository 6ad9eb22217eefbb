/*
 * Shows a dialog for reviewing, loading, deleting and submitting foreign property annual
 * allowances and adjustments, comparing an existing submission with a new one property by
 * property. ProcessFPAAADialog holds the display state and one scroll state, builds the print and
 * submit handlers, and passes everything into FPAAAContent inside showDialog. FPAAAContent draws
 * the tax year summary, the load and delete controls, then a title, adjustments and allowances for
 * each property in fpDetails, with the submission result at the end. Printing renders FPAAAContent
 * once per property in compact mode, using the same scroll state and callbacks as the screen.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import kotlinx.coroutines.launch
import uk.co.norviria.pcitsabridge.data.ForeignPropertyDetail

/**
 * Owns the state that outlives recomposition: display flags, coroutine scope and scroll position.
 * Callers supply both submissions and the submission progress, and receive the load, delete,
 * submit and print events.
 */
@Composable
fun ProcessFPAAADialog(
    fpAAAProcessData: BusinessProcessData,
    isTestMode: Boolean,
    isAgent: Boolean,
    fpAnnualAllowAndAdjust: ForeignPropertySubmission?,
    newFPAnnualAllowAndAdjust: ForeignPropertySubmission?,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmissionState,
    onPrint: (List<BufferedImage>) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: (ForeignPropertySubmission) -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered, so chip toggles made through onDisplayControlChange survive recomposition. The
    // assignment below only overwrites comparisonMode and keeps the other flag as the user left
    // it.
    var displayControl by remember { mutableStateOf(DisplayControl(false, false)) }

    // comparisonMode is recomputed on every composition so it always reflects whether both an existing and
    // a new submission are present.
    displayControl = displayControl.copy(
        comparisonMode = fpAnnualAllowAndAdjust != null && newFPAnnualAllowAndAdjust != null)
    // True whenever a new submission exists, even if there is no existing one to compare against.
    val hasChanges = newFPAnnualAllowAndAdjust != null

    // Pending and UserWait are the only states that count as in progress; every other
    // SubmissionState disables submit.
    val isPending = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait

    // 基础滚动状态和协程作用域
    val scope = rememberCoroutineScope()
    // Shared by the on-screen content and every printed copy. submitHandler scrolls it to the
    // bottom, where ResultSection appears.
    val scrollState = rememberScrollState()
    
    // 提取公共的对话框参数
    val dialogTitle = "Process Annual Allowances and Adjustments"
    // The warning text depends only on whether the user is an agent and whether test mode is on.
    val submitButtonText = HmrcValidation.submitWarningText(isAgent, isTestMode)
    // Both conditions are needed. For example, Pending with a new submission enables submit, while
    // Pending with no new submission stays disabled.
    val isButtonEnabled = isPending && hasChanges

    // 创建打印回调
    val printHandler = {
        // 为每个属性生成单独的图片
        val images = fpDetails.map { property ->
            PrintHelper.renderToImage { 
                // Printing renders one image per property, each with a one-item property list.
                // These printed copies are compact, while the on-screen dialog keeps the current
                // displayControl.
                FPAAAContent(
                    fpAAAProcessData = fpAAAProcessData,
                    fpAnnualAllowAndAdjust = fpAnnualAllowAndAdjust,
                    newFPAnnualAllowAndAdjust = newFPAnnualAllowAndAdjust,
                    fpDetails = listOf(property),  // 只传入当前属性
                    submissionProgress = submissionProgress,
                    hasChanges = hasChanges,
                    scrollState = scrollState,
                    displayControl = displayControl.copy(compact = true),
                    onDisplayControlChange = { displayControl = it },
                    onLoad = onLoad,
                    onDelete = onDelete
                )
            }
        }
        onPrint(images)  // 传递图片列表
    }

    // 创建提交回调
    val submitHandler = {
        scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
        newFPAnnualAllowAndAdjust?.let { onSubmit(it) }
    }

    // 使用统一的对话框包装器，启用标题和提交按钮
    showDialog(
        title = dialogTitle,
        width = 1200.dp,
        height = 1000.dp,
        onDismiss = onDismiss,
        actions = ActionButton(
            warningText = submitButtonText,
            enabled = isButtonEnabled,
            onPrint = printHandler,
            onSubmit = { submitHandler() },
            onBack = onDismiss
        )
    ) {
        // The live content gets the full property list and the current displayControl, so compact
        // stays as the user set it. Writing changes back into the remembered state makes the chip
        // row recompose the dialog.
        FPAAAContent(
            fpAAAProcessData = fpAAAProcessData,
            fpAnnualAllowAndAdjust = fpAnnualAllowAndAdjust,
            newFPAnnualAllowAndAdjust = newFPAnnualAllowAndAdjust,
            fpDetails = fpDetails,
            submissionProgress = submissionProgress,
            hasChanges = hasChanges,
            scrollState = scrollState,
            displayControl = displayControl,
            onDisplayControlChange = { displayControl = it },
            onLoad = onLoad,
            onDelete = onDelete
        )
    }
}

/**
 * Stateless apart from the load button's busy flag and the delete confirmation flag. Everything
 * else comes from parameters, so the same composable serves both the screen and the printed
 * images.
 */
@Composable
fun FPAAAContent(
    fpAAAProcessData: BusinessProcessData,
    fpAnnualAllowAndAdjust: ForeignPropertySubmission?,
    newFPAnnualAllowAndAdjust: ForeignPropertySubmission?,
    fpDetails: List<ForeignPropertyDetail>,
    submissionProgress: SubmissionState,
    hasChanges: Boolean,
    scrollState: ScrollState,
    displayControl: DisplayControl,
    onDisplayControlChange: (DisplayControl) -> Unit,
    onLoad: () -> Unit,
    onDelete: () -> Unit
) {

    // Seeds localBusy below. Because that remember has no key, later changes in submissionProgress
    // do not reset it.
    val isPending = submissionProgress is SubmissionState.Pending || submissionProgress is SubmissionState.UserWait

    // 本地管理 busy 状态，初始化为提交状态
    val localBusy = remember { mutableStateOf(isPending) }

    // 从 BusinessProcessData 获取额外信息
    val taxYear = fpAAAProcessData.taxYear

    // In compact mode, extra start, top and end padding is stacked on the base 16dp, giving
    // printed images a margin.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).then(
                // print mode
                if (displayControl.compact) {
                    Modifier.padding(start = 64.dp, top = 64.dp, end = 32.dp)
                } else Modifier
            ),
    ) {
        // Title
        Text(
            "Foreign Property Annual Allowances and Adjustments",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary
        )

        // The left column holds the tax year facts; the load and delete buttons sit to its right
        // when they are shown.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // TY Info column
            Column(
                modifier = Modifier.padding(16.dp).widthIn(max = 300.dp)
            ) {
                // An absent existing submission is treated the same as one with no properties.
                val existingProperties = fpAnnualAllowAndAdjust?.foreignProperties ?: emptyList()
                // Shows "Undeclared" when there are no existing properties, even if a submission
                // object exists. Shows "Unknown" when there are properties but submittedOn is
                // null.
                val lastUpdated = if (existingProperties.isNotEmpty()) {
                    fpAnnualAllowAndAdjust?.submittedOn ?: "Unknown"
                } else {
                    "Undeclared"
                }
                // Takes the first four characters as the start year. For example, "2023-24" gives
                // 2023, so the due text reads "31st Jan 2025". An unparseable year falls back to
                // -2, which makes the due year 0.
                val startYear = taxYear.take(4).toIntOrNull() ?: -2
                val dueYear = (startYear + 2)
                LabeledValue("Tax Year", taxYear)
                LabeledValue("Due by", "31st Jan $dueYear")
                // DateFormatter also receives the literal fallback strings "Unknown" and
                // "Undeclared".
                LabeledValue("Last Updated", DateFormatter.format(lastUpdated))
            }

            // 只在 amendments 存在且不是 print 模式时显示
            if (fpAnnualAllowAndAdjust != null && !displayControl.compact) {
                // These buttons only appear for an existing submission and never in printed
                // images. Load is enabled only while localBusy is true, and clicking it sets
                // localBusy to false, so load can be pressed only once per composition lifetime.
                Spacer(modifier = Modifier.width(48.dp))
                // 加载按钮
                Button(
                    onClick = {
                        localBusy.value = false
                        onLoad()
                    },
                    content = AmendmentsDialogSingletons.loadAmendmentsButtonLambda,
                    enabled = localBusy.value
                )
                // Delete is offered only before a new submission has been loaded.
                if (newFPAnnualAllowAndAdjust == null) {
                    // Remembered inside this branch, so the flag is dropped whenever the branch
                    // leaves composition.
                    val deleteDialogState = remember { mutableStateOf(false) }
                    Spacer(modifier = Modifier.width(48.dp))
                    // 删除按钮
                    Button(
                        onClick = { deleteDialogState.value = true },
                        content = AmendmentsDialogSingletons.deleteButtonLambda
                    )
                    // 确认删除对话框
                    if (deleteDialogState.value) {
                        // onDelete runs only from the confirm button; dismissing the dialog or
                        // pressing cancel just closes it.
                        AlertDialog(
                            onDismissRequest = { deleteDialogState.value = false },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        deleteDialogState.value = false
                                        onDelete()
                                    },
                                    content = AmendmentsDialogSingletons.deleteDialogButtonLambda
                                )
                            },
                            dismissButton = {
                                Button(
                                    onClick = { deleteDialogState.value = false },
                                    content = AmendmentsDialogSingletons.cancelButtonLambda
                                )
                            },
                            title = AmendmentsDialogSingletons.confirmDeleteTitleLambda,
                            text = AmendmentsDialogSingletons.confirmDeleteMessageLambda
                        )
                    }
                }
            }
        }

        // If neither submission exists, the composable returns after this divider, leaving only
        // the header.
        HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))

        // Entry 检查
        if (fpAnnualAllowAndAdjust == null && newFPAnnualAllowAndAdjust == null) return

        // 计算显示的标题
        val valueTitle = if (fpAnnualAllowAndAdjust != null && newFPAnnualAllowAndAdjust != null) {
            "Old Value -> New Value"
        } else
            "Value"

        // 标题判定
        DataTitleChipButtonsRow(
            titles = listOf("Description", valueTitle, "Reference"),
            displayControl = displayControl,
            onDisplayControlChange = { onDisplayControlChange(it) }
        )

        // 确定谁是 old / new
        val old = fpAnnualAllowAndAdjust ?: newFPAnnualAllowAndAdjust!!
        // new is set only when both submissions exist. If only the new one exists, it becomes old
        // and new is null, so its values show as single values rather than old-to-new pairs.
        val new = if (fpAnnualAllowAndAdjust != null) newFPAnnualAllowAndAdjust else null

        // contentModifier's weight(1f) makes the scrolling column fill the row width.
        Row {
            // 主内容区域
            val contentModifier = Modifier
                .weight(1f)
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)

            // Uses the shared scroll state, so submitHandler's scroll to maxValue moves this
            // column, and the scrollbar below tracks it.
            Column(
                modifier = contentModifier.verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // 遍历处理每个属性
                for (property in fpDetails) {
                    // 获取属性的并行条目
                    val oldEntry = old.foreignProperties.find { it.propertyId == property.propertyId }
                    // Entries are paired with each other and with fpDetails by propertyId. A
                    // property missing from both submissions is skipped.
                    val newEntry  = new?.foreignProperties?.find { it.propertyId == property.propertyId }
                    // The old entry is preferred only for the title; both entries are still passed
                    // to the two sections.
                    val displayEntry = oldEntry ?: newEntry // old ?: new

                    // For each property, the title comes first, then adjustments, then allowances.
                    displayEntry?.let { entry ->
                        // 标题
                        TitleSection(entry, fpAAAProcessData)

                        // 调整 部分
                        AdjustmentsSection(oldEntry, newEntry, displayControl)

                        // 津贴 部分
                        AllowancesSection(oldEntry, newEntry, displayControl)
                    }
                }

                // 提交结果
                if (hasChanges) {
                    // Shown only when a new submission exists, at the bottom of the scrolled
                    // content.
                    ResultSection(submissionProgress)
                }
            }
        }
        
        // Scrollbar
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scrollState),
            modifier = Modifier.width(16.dp).fillMaxHeight()
        )
    }
}

/**
 * Finds the property's name and country in fpAAAProcessData.fPropertyDetails by propertyId, not in
 * the fpDetails list passed to FPAAAContent.
 */
@Composable
private fun TitleSection(
    fpAAA: ForeignPropertySubmission.ForeignPropertyEntry,
    fpAAAProcessData: BusinessProcessData
) {
    // 获取属性详情
    val propertyDetail = fpAAAProcessData.fPropertyDetails.find { it.propertyId == fpAAA.propertyId }
    // A missing detail gives "?name, ?country"; a missing single field is replaced on its own.
    val name = propertyDetail?.propertyName ?: "?name"
    val country = propertyDetail?.country ?: "?country"
    val title = "$name, $country"

    TitleLarge(title, modifier = Modifier.padding(top = 16.dp))
}


/**
 * Shows either one row for propertyIncomeAllowance or the rows for every other allowance entry,
 * never both.
 */
@Composable
private fun AllowancesSection(
    fpAAA: ForeignPropertySubmission.ForeignPropertyEntry?,
    newFpAAA: ForeignPropertySubmission.ForeignPropertyEntry?,
    displayControl: DisplayControl
) {
    Text(
        "Allowances",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )
    // Elvis binds tighter than || and &&, so hasAllowance is true when the new entry's
    // hasAllowances() is true, or when there is no new entry and the old entry's is true. For
    // example, old true and new false gives false, so the other entries are listed instead.
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // 被排除的allowance entry名称
        val key = "propertyIncomeAllowance"

        // 检查FPAAA版本的propertyIncomeAllowance是否有实质内容
        var hasAllowance = newFpAAA?.hasAllowances() ?: false || (fpAAA?.hasAllowances() ?: false && newFpAAA == null)

        // 智能合并 allowances 对比
        if (hasAllowance) {
            // Either side may be null when the entry or its allowances are missing; both go to one
            // row with an empty label.
            val oldAllowance = fpAAA?.allowances?.getDataEntry(key)
            val newAllowance = newFpAAA?.allowances?.getDataEntry(key)

            sourceComparisonRow("", oldAllowance, newAllowance, displayControl)
        } else {
            // Drops any entry whose key NameMatcher matches propertyIncomeAllowance. A missing old
            // side becomes an empty list, while a missing new side stays null.
            val oldAllowances = fpAAA?.allowances?.getDataEntries()?.filter { !NameMatcher.matchesName(it.key, key) } ?: emptyList()
            val newAllowances = newFpAAA?.allowances?.getDataEntries()?.filter { !NameMatcher.matchesName(it.key, key) }

            sourceComparisonRows(null, oldAllowances, newAllowances, displayControl)
        }
    }
}

/**
 * Lists every adjustment entry with no filtering, unlike the allowances section.
 */
@Composable
private fun AdjustmentsSection(
    fpAAA: ForeignPropertySubmission.ForeignPropertyEntry?,
    newFpAAA: ForeignPropertySubmission.ForeignPropertyEntry?,
    displayControl: DisplayControl
) {
    Text(
        "Adjustments",
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary
    )
    Column(modifier = Modifier.padding(start = 16.dp)) {
        // 智能合并adjustment
        val oldAdjustments = fpAAA?.adjustments?.getDataEntries() ?: emptyList()
        // Left null, not empty, when there is no new entry, so sourceComparisonRows receives the
        // same null-or-list split as the allowances section.
        val newAdjustments = newFpAAA?.adjustments?.getDataEntries()

        sourceComparisonRows(null, oldAdjustments, newAdjustments, displayControl)
    }
}
