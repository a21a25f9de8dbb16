/*
 * Loads result views into the report page: the table of an html view (the div.esi-result of
 * report/NAME/result/RESULT) and the charts of a chart view (drawn with Chart.js from
 * report/NAME/result/RESULT.chart).
 */
var EsiResult = (function ($) {
	var palette = ['#337ab7', '#5cb85c', '#f0ad4e', '#d9534f', '#5bc0de', '#777777', '#9b59b6', '#1abc9c'];

	function message(box, text) {
		box.empty().append($('<div class="alert alert-danger"></div>').text(text));
	}

	function loadHtml(box, url) {
		box.addClass('esi-loading');
		return $.ajaxQueue({ url: url, dataType: 'html' })
			.done(function (page) {
				var part = $('<div></div>').append($.parseHTML(page)).find('.esi-result');
				if (part.length) {
					box.empty().append(part);
				} else {
					message(box, 'The result has no table.');
				}
			})
			.fail(function (xhr) {
				message(box, 'Loading failed: HTTP ' + xhr.status);
			})
			.always(function () {
				box.removeClass('esi-loading');
			});
	}

	/* Chart descriptions in the view information: objects with a type and measures */
	function findCharts(node, list) {
		var k;
		if ($.isArray(node)) {
			for (k = 0; k < node.length; k++) {
				findCharts(node[k], list);
			}
		} else if (node && typeof node === 'object') {
			if (node.type && node.measures) {
				list.push(node);
			} else {
				for (k in node) {
					if (node.hasOwnProperty(k)) {
						findCharts(node[k], list);
					}
				}
			}
		}
		return list;
	}

	function unwrap(col, name) {
		return col && col[name] ? col[name] : col;
	}

	/* A function reading a column of a row: by columnName (label), else by 1-based column number */
	function getter(col) {
		var name = col.columnName;
		var index = parseInt(col.column, 10);
		return function (row) {
			var keys = Object.keys(row);
			var i;
			if (name !== undefined && name !== null) {
				if (row.hasOwnProperty(name)) {
					return row[name];
				}
				for (i = 0; i < keys.length; i++) {
					if (keys[i].toUpperCase() === String(name).toUpperCase()) {
						return row[keys[i]];
					}
				}
				return null;
			}
			return index > 0 ? row[keys[index - 1]] : null;
		};
	}

	/* Array.map for old browsers; unlike $.map it keeps null values */
	function mapAll(list, fn) {
		var out = [];
		for (var i = 0; i < list.length; i++) {
			out.push(fn(list[i], i));
		}
		return out;
	}

	function num(v) {
		if (v === null || v === undefined || v === '') {
			return null;
		}
		return typeof v === 'number' ? v : parseFloat(String(v).replace(/,/g, ''));
	}

	function distinct(rows, get) {
		var list = [];
		$.each(rows, function (i, row) {
			var v = get(row);
			if ($.inArray(v, list) < 0) {
				list.push(v);
			}
		});
		return list;
	}

	function chartConfig(def, rows, optionText) {
		var type = def.type;
		var measures = mapAll(def.measures || [], function (m) { return unwrap(m, 'measure'); });
		var data = { labels: [], datasets: [] };
		var options = {
			title: { display: !!def.description, text: (def.description || '') + (def.unit ? ' (' + def.unit + ')' : '') }
		};

		if (type === 'pie' || type === 'doughnut') {
			if (def.key) {
				var key = getter(unwrap(def.key, 'key'));
				var value = getter(measures[0]);
				data.labels = mapAll(rows, function (r) { return key(r); });
				data.datasets.push({
					label: measures[0].description,
					data: mapAll(rows, function (r) { return num(value(r)); }),
					backgroundColor: mapAll(rows, function (r, i) { return palette[i % palette.length]; })
				});
			} else {
				var first = rows[0] || {};
				data.labels = mapAll(measures, function (m) { return m.description || m.columnName; });
				data.datasets.push({
					data: mapAll(measures, function (m) { return num(getter(m)(first)); }),
					backgroundColor: mapAll(measures, function (m, i) { return m.fill || palette[i % palette.length]; })
				});
			}
		} else {
			var series = getter(unwrap(def.series, 'series'));
			var keyGet = def.key ? getter(unwrap(def.key, 'key')) : null;
			var keys = keyGet ? distinct(rows, keyGet) : [null];
			data.labels = distinct(rows, series);
			$.each(keys, function (ki, keyValue) {
				$.each(measures, function (mi, m) {
					var get = getter(m);
					var color = m.fill || m.stroke || palette[data.datasets.length % palette.length];
					data.datasets.push({
						label: (keyValue !== null ? keyValue + ' ' : '') + (m.description || m.columnName),
						data: mapAll(data.labels, function (label) {
							var match = $.grep(rows, function (r) {
								return series(r) === label && (keyGet === null || keyGet(r) === keyValue);
							});
							return match.length ? num(get(match[0])) : null;
						}),
						backgroundColor: type === 'line' ? 'transparent' : color,
						borderColor: m.stroke || color,
						pointBackgroundColor: m.point || color,
						hoverBackgroundColor: m.highlight || color,
						fill: type !== 'line'
					});
				});
			});
		}
		if (optionText) {
			try {
				$.extend(true, options, JSON.parse(optionText));
			} catch (e) {
				window.console && console.warn('Chart options are not JSON: ' + optionText);
			}
		}
		return { type: type, data: data, options: options };
	}

	function drawCharts(box, url) {
		return $.ajaxQueue({ url: url, dataType: 'json' })
			.done(function (answer) {
				var rows = answer.data || [];
				if (rows.row) {
					rows = rows.row;
				}
				var charts = findCharts(answer.view, []);
				box.find('canvas[data-chart-index]').each(function () {
					var def = charts[parseInt($(this).attr('data-chart-index'), 10)];
					if (def) {
						new Chart(this, chartConfig(def, rows, $(this).attr('data-options')));
					}
				});
				if (answer.error) {
					box.append($('<div class="alert alert-danger"></div>').text(answer.error.message || 'Error'));
				}
			})
			.fail(function (xhr) {
				message(box, 'Loading failed: HTTP ' + xhr.status);
			});
	}

	return { loadHtml: loadHtml, drawCharts: drawCharts };
})(jQuery);
