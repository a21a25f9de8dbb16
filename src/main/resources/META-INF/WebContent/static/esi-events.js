/*
 * Page events: the paging and sort links of a table loaded into the report page reload that
 * table in place.
 */
(function ($) {
	$(document).on('click', '.esi-html-result a.esi-nav', function (event) {
		event.preventDefault();
		EsiResult.loadHtml($(this).closest('.esi-html-result'), $(this).attr('href'));
	});
})(jQuery);
