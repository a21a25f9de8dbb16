/*
 * Report page start: loads every html result and draws every chart result of the page.
 */
(function ($) {
	$(function () {
		$('.esi-html-result[data-url]').each(function () {
			EsiResult.loadHtml($(this), $(this).attr('data-url'));
		});
		$('.esi-chart-result[data-url]').each(function () {
			EsiResult.drawCharts($(this), $(this).attr('data-url'));
		});
	});
})(jQuery);
